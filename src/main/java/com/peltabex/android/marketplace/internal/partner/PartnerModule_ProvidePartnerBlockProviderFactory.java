/*
 * Turns PartnerModule's block-provider method into a Provider by combining two upstream providers.
 * The component passes in its memoized context and PartnerManager providers, so the block provider
 * and the marketplace API are built on the same PartnerManager. A static proxy makes the same call
 * for code that holds plain instances.
 */
package com.peltabex.android.marketplace.internal.partner;

import com.peltabex.android.PeltabexContext;
import com.peltabex.android.marketplace.internal.partner.data.provider.PartnerBlockProvider;
import com.peltabex.android.marketplace.internal.partner.manager.PartnerManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Factory for the PartnerBlockProvider, which needs both the PeltabexContext and the
 * PartnerManager. Both providers are resolved only when get() runs, not when the factory is built.
 */
public final class PartnerModule_ProvidePartnerBlockProviderFactory
    implements Factory<PartnerBlockProvider> {
  private final PartnerModule module;
  private final Provider<PeltabexContext> peltabexProvider;
  private final Provider<PartnerManager> partnerManagerProvider;

  public PartnerModule_ProvidePartnerBlockProviderFactory(
      PartnerModule module,
      Provider<PeltabexContext> peltabexProvider,
      Provider<PartnerManager> partnerManagerProvider) {
    this.module = module;
    this.peltabexProvider = peltabexProvider;
    this.partnerManagerProvider = partnerManagerProvider;
  }

  @Override
  public PartnerBlockProvider get() {
    // Java evaluates the arguments left to right, so the context is requested before the
    // PartnerManager. In the component the manager's own factory asks for the context too, and
    // DoubleCheck returns the cached context that second time.
    return Preconditions.checkNotNull(
        module.providePartnerBlockProvider(peltabexProvider.get(), partnerManagerProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static PartnerModule_ProvidePartnerBlockProviderFactory create(
      PartnerModule module,
      Provider<PeltabexContext> peltabexProvider,
      Provider<PartnerManager> partnerManagerProvider) {
    return new PartnerModule_ProvidePartnerBlockProviderFactory(
        module, peltabexProvider, partnerManagerProvider);
  }

  /**
   * Uses the given objects directly. A null result from the module throws NullPointerException
   * with the message shown.
   */
  public static PartnerBlockProvider proxyProvidePartnerBlockProvider(
      PartnerModule instance, PeltabexContext peltabex, PartnerManager partnerManager) {
    return Preconditions.checkNotNull(
        instance.providePartnerBlockProvider(peltabex, partnerManager),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
