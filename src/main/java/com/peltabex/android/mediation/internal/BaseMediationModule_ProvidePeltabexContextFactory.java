/*
 * Wraps BaseMediationModule's context method as a Provider, the root of the mediation graph.
 * DaggerMediationComponent memoizes it and passes it to both the content-mediator factory and the
 * Mediation factory.
 */
package com.peltabex.android.mediation.internal;

import com.peltabex.android.PeltabexContext;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Supplies the PeltabexContext from BaseMediationModule, failing fast with a NullPointerException
 * if the module returns null.
 */
public final class BaseMediationModule_ProvidePeltabexContextFactory
    implements Factory<PeltabexContext> {
  private final BaseMediationModule module;

  public BaseMediationModule_ProvidePeltabexContextFactory(BaseMediationModule module) {
    this.module = module;
  }

  /**
   * Asks the module on every call. Caching comes only from the component's DoubleCheck wrapper.
   */
  @Override
  public PeltabexContext get() {
    return Preconditions.checkNotNull(
        module.providePeltabexContext(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static BaseMediationModule_ProvidePeltabexContextFactory create(
      BaseMediationModule module) {
    return new BaseMediationModule_ProvidePeltabexContextFactory(module);
  }

  /**
   * The same check without a factory, for code that already holds the module.
   */
  public static PeltabexContext proxyProvidePeltabexContext(BaseMediationModule instance) {
    return Preconditions.checkNotNull(
        instance.providePeltabexContext(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
