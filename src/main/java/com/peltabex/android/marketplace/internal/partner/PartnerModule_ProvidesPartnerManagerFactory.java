/*
 * Adapts PartnerModule's manager method into a Provider that depends only on the context provider.
 * It sits in the middle of the marketplace chain: the API factory and the block-provider factory
 * both take it as their PartnerManager source.
 */
package com.peltabex.android.marketplace.internal.partner;

import com.peltabex.android.PeltabexContext;
import com.peltabex.android.marketplace.internal.partner.manager.PartnerManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Factory for the PartnerManager, built from the PeltabexContext. When it is wrapped in
 * DoubleCheck, the PartnerManager is shared by every consumer in the component.
 */
public final class PartnerModule_ProvidesPartnerManagerFactory
    implements Factory<PartnerManager> {
  private final PartnerModule module;
  private final Provider<PeltabexContext> peltabexProvider;

  public PartnerModule_ProvidesPartnerManagerFactory(
      PartnerModule module, Provider<PeltabexContext> peltabexProvider) {
    this.module = module;
    this.peltabexProvider = peltabexProvider;
  }

  @Override
  public PartnerManager get() {
    // Without an outer cache, every call runs the module method again with a freshly requested
    // context.
    return Preconditions.checkNotNull(
        module.providesPartnerManager(peltabexProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static PartnerModule_ProvidesPartnerManagerFactory create(
      PartnerModule module, Provider<PeltabexContext> peltabexProvider) {
    return new PartnerModule_ProvidesPartnerManagerFactory(module, peltabexProvider);
  }

  /**
   * Direct variant for a caller that already holds the context, with the same null check.
   */
  public static PartnerManager proxyProvidesPartnerManager(
      PartnerModule instance, PeltabexContext peltabex) {
    return Preconditions.checkNotNull(
        instance.providesPartnerManager(peltabex),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
