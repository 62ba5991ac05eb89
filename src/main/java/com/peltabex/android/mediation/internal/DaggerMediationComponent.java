/*
 * Builds the mediation object graph and injects a Mediation into PeltabexMediationExtension.
 * build() requires BaseMediationModule and falls back to a new MediationModule if none was set.
 * initialize() then chains the context, content-mediator and Mediation providers, each wrapped in
 * DoubleCheck, so each object exists once per component and is created on first use.
 */
package com.peltabex.android.mediation.internal;

import com.peltabex.android.PeltabexContext;
import com.peltabex.android.PeltabexMediationExtension;
import com.peltabex.android.PeltabexMediationExtension_MembersInjector;
import com.peltabex.android.mediation.internal.content.MediationContentMediator;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class DaggerMediationComponent implements MediationComponent {
  private Provider<PeltabexContext> providePeltabexContextProvider;
  private Provider<MediationContentMediator> provideMediationContentMediatorProvider;
  private Provider<Mediation> provideMediationProvider;

  private DaggerMediationComponent(Builder builder) {
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  private void initialize(final Builder builder) {

    this.providePeltabexContextProvider =
        DoubleCheck.provider(
            BaseMediationModule_ProvidePeltabexContextFactory.create(builder.baseMediationModule));

    this.provideMediationContentMediatorProvider =
        DoubleCheck.provider(
            MediationModule_ProvideMediationContentMediatorFactory.create(
                builder.mediationModule, providePeltabexContextProvider));

    // Mediation takes the context and the mediator. Because both factories get the same cached
    // context provider, Mediation and its mediator share one PeltabexContext.
    this.provideMediationProvider =
        DoubleCheck.provider(
            MediationModule_ProvideMediationFactory.create(
                builder.mediationModule,
                providePeltabexContextProvider,
                provideMediationContentMediatorProvider));
  }

  @Override
  public void inject(PeltabexMediationExtension arg0) {
    injectPeltabexMediationExtension(arg0);
  }

  /**
   * The first call creates Mediation and its dependencies. Later injections, even into another
   * extension instance, receive that same cached Mediation.
   */
  private PeltabexMediationExtension injectPeltabexMediationExtension(
      PeltabexMediationExtension instance) {
    PeltabexMediationExtension_MembersInjector.injectMMediation(
        instance, provideMediationProvider.get());
    return instance;
  }

  public static final class Builder {
    private BaseMediationModule baseMediationModule;
    private MediationModule mediationModule;

    private Builder() {}

    public MediationComponent build() {
      // Only the base module is mandatory, because it alone supplies the context.
      if (baseMediationModule == null) {
        throw new IllegalStateException(
            BaseMediationModule.class.getCanonicalName() + " must be set");
      }
      if (mediationModule == null) {
        this.mediationModule = new MediationModule();
      }
      return new DaggerMediationComponent(this);
    }

    /**
     * The setters reject null at once, so build() sees null only for modules that were never set.
     */
    public Builder mediationModule(MediationModule mediationModule) {
      this.mediationModule = Preconditions.checkNotNull(mediationModule);
      return this;
    }

    public Builder baseMediationModule(BaseMediationModule baseMediationModule) {
      this.baseMediationModule = Preconditions.checkNotNull(baseMediationModule);
      return this;
    }
  }
}
