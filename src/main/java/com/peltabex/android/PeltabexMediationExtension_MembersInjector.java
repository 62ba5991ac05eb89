/*
 * Fills the mediation field of a mediation extension for Dagger: each injectMembers call takes one
 * value from the stored provider and assigns it through the static injectMMediation method, which
 * callers may also use directly with a ready value.
 */
package com.peltabex.android;

import com.peltabex.android.mediation.internal.Mediation;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class PeltabexMediationExtension_MembersInjector implements MembersInjector<PeltabexMediationExtension> {
  private final Provider<Mediation> mMediationProvider;

  public PeltabexMediationExtension_MembersInjector(Provider<Mediation> mMediationProvider) {  
    this.mMediationProvider = mMediationProvider;
  }

  public static MembersInjector<PeltabexMediationExtension> create(Provider<Mediation> mMediationProvider) {  
      return new PeltabexMediationExtension_MembersInjector(mMediationProvider);
  }

  @Override
  public void injectMembers(PeltabexMediationExtension instance) {  
    // A fresh get() per call; repeated injection reassigns the field.
    injectMMediation(instance, mMediationProvider.get());
  }

  public static void injectMMediation(PeltabexMediationExtension instance, Mediation mMediation) {
    instance.mMediation = mMediation;
  }
}
