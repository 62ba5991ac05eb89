/*
 * Builds a Mediation instance by calling the module's provideMediation with a PeltabexContext and
 * a MediationContentMediator, each fetched from its own provider on every get() call. Java
 * evaluates arguments left to right, so the context is fetched before the mediator. A null from
 * the module throws a NullPointerException with the message below. create() is a static
 * constructor. The proxy method skips the providers and uses values the caller has already
 * resolved.
 */
package com.peltabex.android.mediation.internal;

import com.peltabex.android.PeltabexContext;
import com.peltabex.android.mediation.internal.content.MediationContentMediator;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class MediationModule_ProvideMediationFactory implements Factory<Mediation> {
  private final MediationModule module;
  private final Provider<PeltabexContext> peltabexProvider;
  private final Provider<MediationContentMediator> mediatorProvider;

  public MediationModule_ProvideMediationFactory(MediationModule module, Provider<PeltabexContext> peltabexProvider, Provider<MediationContentMediator> mediatorProvider) {  
    this.module = module;
    this.peltabexProvider = peltabexProvider;
    this.mediatorProvider = mediatorProvider;
  }

  @Override
  public Mediation get() {  
    // If the mediator provider returns a fresh instance each time, the Mediation would not share
    // its mediator with other consumers; sharing depends on how that provider is bound.
    return Preconditions.checkNotNull(module.provideMediation(peltabexProvider.get(), mediatorProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }
  
  public static MediationModule_ProvideMediationFactory create(MediationModule module, Provider<PeltabexContext> peltabexProvider, Provider<MediationContentMediator> mediatorProvider) {  
      return new MediationModule_ProvideMediationFactory(module, peltabexProvider, mediatorProvider);
  }
  
  public static Mediation proxyProvideMediation(MediationModule instance, PeltabexContext peltabex, MediationContentMediator mediator) {  
    return Preconditions.checkNotNull(instance.provideMediation(peltabex, mediator), "Cannot return null from a non-@Nullable @Provides method");
  }
}
