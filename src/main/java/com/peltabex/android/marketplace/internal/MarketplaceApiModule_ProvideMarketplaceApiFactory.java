/*
 * Links MarketplaceApiModule to the component. It holds the module and an upstream PartnerManager
 * provider and turns them into a PeltabexMarketplaceApi, either through the Provider contract or,
 * for a caller that already has both objects, through the static proxy.
 */
package com.peltabex.android.marketplace.internal;

import com.peltabex.android.marketplace.PeltabexMarketplaceApi;
import com.peltabex.android.marketplace.internal.partner.manager.PartnerManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Factory that builds the PeltabexMarketplaceApi from a PartnerManager. get() resolves the
 * PartnerManager provider on every call; the component's DoubleCheck wrapper is what keeps the
 * result a single instance.
 */
public final class MarketplaceApiModule_ProvideMarketplaceApiFactory
    implements Factory<PeltabexMarketplaceApi> {
  private final MarketplaceApiModule module;
  /**
   * Held as a Provider rather than a value, so the PartnerManager is not created until get() runs.
   * In the component this is the memoized provider, so every get() sees the same manager.
   */
  private final Provider<PartnerManager> partnerManagerProvider;

  public MarketplaceApiModule_ProvideMarketplaceApiFactory(
      MarketplaceApiModule module, Provider<PartnerManager> partnerManagerProvider) {
    this.module = module;
    this.partnerManagerProvider = partnerManagerProvider;
  }

  @Override
  public PeltabexMarketplaceApi get() {
    return Preconditions.checkNotNull(
        module.provideMarketplaceApi(partnerManagerProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static MarketplaceApiModule_ProvideMarketplaceApiFactory create(
      MarketplaceApiModule module, Provider<PartnerManager> partnerManagerProvider) {
    return new MarketplaceApiModule_ProvideMarketplaceApiFactory(module, partnerManagerProvider);
  }

  /**
   * Skips the provider entirely but applies the same null check.
   */
  public static PeltabexMarketplaceApi proxyProvideMarketplaceApi(
      MarketplaceApiModule instance, PartnerManager partnerManager) {
    return Preconditions.checkNotNull(
        instance.provideMarketplaceApi(partnerManager),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
