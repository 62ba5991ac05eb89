/*
 * Assembles the marketplace object graph from three modules and injects the marketplace API and
 * the partner block provider into a PeltabexMarketplaceExtension. The Builder collects the
 * modules, build() fills in defaults and constructs the component, and initialize() wires each
 * provider to the providers it depends on. Every provider is wrapped in DoubleCheck, so each
 * object is created at most once per component, on its first get(), and all consumers share the
 * same context and PartnerManager.
 */
package com.peltabex.android.marketplace.internal;

import com.peltabex.android.PeltabexContext;
import com.peltabex.android.PeltabexMarketplaceExtension;
import com.peltabex.android.PeltabexMarketplaceExtension_MembersInjector;
import com.peltabex.android.marketplace.PeltabexMarketplaceApi;
import com.peltabex.android.marketplace.internal.partner.PartnerModule;
import com.peltabex.android.marketplace.internal.partner.PartnerModule_ProvidePartnerBlockProviderFactory;
import com.peltabex.android.marketplace.internal.partner.PartnerModule_ProvidesPartnerManagerFactory;
import com.peltabex.android.marketplace.internal.partner.data.provider.PartnerBlockProvider;
import com.peltabex.android.marketplace.internal.partner.manager.PartnerManager;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class DaggerMarketplaceComponent implements MarketplaceComponent {
  private Provider<PeltabexContext> providePeltabexContextProvider;
  private Provider<PartnerManager> providesPartnerManagerProvider;
  private Provider<PeltabexMarketplaceApi> provideMarketplaceApiProvider;
  private Provider<PartnerBlockProvider> providePartnerBlockProvider;

  private DaggerMarketplaceComponent(Builder builder) {
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Order matters here: each factory captures the current value of the provider fields passed to
   * it, so a provider must be assigned before any factory that takes it. If the PartnerManager
   * assignment moved below the API assignment, the API factory would hold null and fail on its
   * first get().
   */
  private void initialize(final Builder builder) {

    this.providePeltabexContextProvider =
        DoubleCheck.provider(
            BaseMarketplaceModule_ProvidePeltabexContextFactory.create(builder.baseMarketplaceModule));

    this.providesPartnerManagerProvider =
        DoubleCheck.provider(
            PartnerModule_ProvidesPartnerManagerFactory.create(
                builder.partnerModule, providePeltabexContextProvider));

    this.provideMarketplaceApiProvider =
        DoubleCheck.provider(
            MarketplaceApiModule_ProvideMarketplaceApiFactory.create(
                builder.marketplaceApiModule, providesPartnerManagerProvider));

    // The block provider reuses the same memoized context and PartnerManager providers, so it is
    // built on the same PartnerManager instance as the marketplace API.
    this.providePartnerBlockProvider =
        DoubleCheck.provider(
            PartnerModule_ProvidePartnerBlockProviderFactory.create(
                builder.partnerModule, providePeltabexContextProvider, providesPartnerManagerProvider));
  }

  @Override
  public void inject(PeltabexMarketplaceExtension arg0) {
    injectPeltabexMarketplaceExtension(arg0);
  }

  /**
   * The first injection creates the context, PartnerManager, API and block provider through their
   * DoubleCheck chains. Later injections, even into another extension instance, receive the same
   * cached objects.
   */
  private PeltabexMarketplaceExtension injectPeltabexMarketplaceExtension(
      PeltabexMarketplaceExtension instance) {
    PeltabexMarketplaceExtension_MembersInjector.injectMMarketplaceApi(
        instance, provideMarketplaceApiProvider.get());
    PeltabexMarketplaceExtension_MembersInjector.injectMPartnerBlockProvider(
        instance, providePartnerBlockProvider.get());
    return instance;
  }

  public static final class Builder {
    private BaseMarketplaceModule baseMarketplaceModule;
    private PartnerModule partnerModule;
    private MarketplaceApiModule marketplaceApiModule;

    private Builder() {}

    /**
     * BaseMarketplaceModule has no default and must be set, because it supplies the
     * PeltabexContext. The other modules fall back to new instances.
     */
    public MarketplaceComponent build() {
      // A missing base module fails here, at build time, because no default exists that could
      // supply the context.
      if (baseMarketplaceModule == null) {
        throw new IllegalStateException(
            BaseMarketplaceModule.class.getCanonicalName() + " must be set");
      }
      if (partnerModule == null) {
        this.partnerModule = new PartnerModule();
      }
      if (marketplaceApiModule == null) {
        this.marketplaceApiModule = new MarketplaceApiModule();
      }
      return new DaggerMarketplaceComponent(this);
    }

    /**
     * @deprecated This module is declared, but an instance is not used in the component. This method is a no-op.
     */
    @Deprecated
    public Builder marketplaceModule(MarketplaceModule marketplaceModule) {
      // A null argument still throws NullPointerException, even though the module is not stored.
      Preconditions.checkNotNull(marketplaceModule);
      return this;
    }

    /**
     * Each setter rejects null at once, so the null checks in build() only catch modules whose
     * setter was never called.
     */
    public Builder baseMarketplaceModule(BaseMarketplaceModule baseMarketplaceModule) {
      this.baseMarketplaceModule = Preconditions.checkNotNull(baseMarketplaceModule);
      return this;
    }

    public Builder marketplaceApiModule(MarketplaceApiModule marketplaceApiModule) {
      this.marketplaceApiModule = Preconditions.checkNotNull(marketplaceApiModule);
      return this;
    }

    public Builder partnerModule(PartnerModule partnerModule) {
      this.partnerModule = Preconditions.checkNotNull(partnerModule);
      return this;
    }
  }
}
