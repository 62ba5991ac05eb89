/*
 * Builds a MediationContentMediator through the module. Each get() call fetches a PeltabexContext
 * from its provider and passes it to provideMediationContentMediator. A null result is turned into
 * a NullPointerException carrying the message below. create() is a static constructor. The proxy
 * method calls the module directly with a context the caller has already resolved, and applies the
 * same null check.
 */
package com.peltabex.android.mediation.internal;

import com.peltabex.android.PeltabexContext;
import com.peltabex.android.mediation.internal.content.MediationContentMediator;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class MediationModule_ProvideMediationContentMediatorFactory implements Factory<MediationContentMediator> {
  private final MediationModule module;
  private final Provider<PeltabexContext> peltabexProvider;

  public MediationModule_ProvideMediationContentMediatorFactory(MediationModule module, Provider<PeltabexContext> peltabexProvider) {  
    this.module = module;
    this.peltabexProvider = peltabexProvider;
  }

  @Override
  public MediationContentMediator get() {  
    // The provider is asked for its context on every call, so whether repeated calls share one
    // context depends on how that provider is scoped.
    return Preconditions.checkNotNull(module.provideMediationContentMediator(peltabexProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }
  
  public static MediationModule_ProvideMediationContentMediatorFactory create(MediationModule module, Provider<PeltabexContext> peltabexProvider) {  
      return new MediationModule_ProvideMediationContentMediatorFactory(module, peltabexProvider);
  }
  
  public static MediationContentMediator proxyProvideMediationContentMediator(MediationModule instance, PeltabexContext peltabex) {  
    return Preconditions.checkNotNull(instance.provideMediationContentMediator(peltabex), "Cannot return null from a non-@Nullable @Provides method");
  }
}
