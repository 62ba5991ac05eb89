/*
 * Fills the two injectable fields of a marketplace extension for Dagger, using the providers
 * passed to the constructor. injectMembers takes one value from each provider, the API first and
 * then the partner block provider. It hands each value to a static inject method that assigns the
 * field directly. The static methods can also be called alone with values obtained elsewhere.
 */
package com.peltabex.android;

import com.peltabex.android.marketplace.PeltabexMarketplaceApi;
import com.peltabex.android.marketplace.internal.partner.data.provider.PartnerBlockProvider;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class PeltabexMarketplaceExtension_MembersInjector implements MembersInjector<PeltabexMarketplaceExtension> {
  private final Provider<PeltabexMarketplaceApi> mMarketplaceApiProvider;

  private final Provider<PartnerBlockProvider> mPartnerBlockProvider;

  /**
   * Holds the providers as given; nothing is fetched until injectMembers runs.
   */
  public PeltabexMarketplaceExtension_MembersInjector(Provider<PeltabexMarketplaceApi> mMarketplaceApiProvider, Provider<PartnerBlockProvider> mPartnerBlockProvider) {  
    this.mMarketplaceApiProvider = mMarketplaceApiProvider;
    this.mPartnerBlockProvider = mPartnerBlockProvider;
  }

  public static MembersInjector<PeltabexMarketplaceExtension> create(Provider<PeltabexMarketplaceApi> mMarketplaceApiProvider, Provider<PartnerBlockProvider> mPartnerBlockProvider) {  
      return new PeltabexMarketplaceExtension_MembersInjector(mMarketplaceApiProvider, mPartnerBlockProvider);
  }

  @Override
  public void injectMembers(PeltabexMarketplaceExtension instance) {  
    // get() is called on every injection, so whether instances share one object depends on how
    // each provider is bound.
    injectMMarketplaceApi(instance, mMarketplaceApiProvider.get());
    injectMPartnerBlockProvider(instance, mPartnerBlockProvider.get());
  }

  /**
   * Writes the field directly, so the field must not be private to the extension class.
   */
  public static void injectMMarketplaceApi(PeltabexMarketplaceExtension instance, PeltabexMarketplaceApi mMarketplaceApi) {
    instance.mMarketplaceApi = mMarketplaceApi;
  }

  public static void injectMPartnerBlockProvider(PeltabexMarketplaceExtension instance, PartnerBlockProvider mPartnerBlockProvider) {
    instance.mPartnerBlockProvider = mPartnerBlockProvider;
  }
}
