/*
 * Turns BaseMarketplaceModule's context method into a Provider that the marketplace component can
 * wire up. get() asks the module again on every call, so any reuse of one context comes from an
 * outer cache such as DoubleCheck.
 */
package com.peltabex.android.marketplace.internal;

import com.peltabex.android.PeltabexContext;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Dagger factory that takes the PeltabexContext from BaseMarketplaceModule, failing fast with a
 * NullPointerException if the module returns null.
 */
public final class BaseMarketplaceModule_ProvidePeltabexContextFactory implements Factory<PeltabexContext> {
  private final BaseMarketplaceModule module;

  public BaseMarketplaceModule_ProvidePeltabexContextFactory(BaseMarketplaceModule module) {
    this.module = module;
  }

  @Override
  public PeltabexContext get() {
    return Preconditions.checkNotNull(
        module.providePeltabexContext(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static BaseMarketplaceModule_ProvidePeltabexContextFactory create(
      BaseMarketplaceModule module) {
    return new BaseMarketplaceModule_ProvidePeltabexContextFactory(module);
  }

  /**
   * Calls the module directly with the same null check, for code that holds a module instance
   * rather than a factory.
   */
  public static PeltabexContext proxyProvidePeltabexContext(BaseMarketplaceModule instance) {
    return Preconditions.checkNotNull(
        instance.providePeltabexContext(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
