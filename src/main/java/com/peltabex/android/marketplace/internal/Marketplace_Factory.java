/*
 * Creates a Marketplace around a PartnerManager, lazily through get() or directly through
 * newMarketplace, calling the constructor with no null check.
 */
package com.peltabex.android.marketplace.internal;

import com.peltabex.android.marketplace.internal.partner.manager.PartnerManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class Marketplace_Factory implements Factory<Marketplace> {
  private final Provider<PartnerManager> partnerManagerProvider;

  public Marketplace_Factory(Provider<PartnerManager> partnerManagerProvider) {
    this.partnerManagerProvider = partnerManagerProvider;
  }

  @Override
  public Marketplace get() {
    // Builds a new Marketplace on every call and asks the provider for the manager at that moment.
    return new Marketplace(partnerManagerProvider.get());
  }

  public static Marketplace_Factory create(Provider<PartnerManager> partnerManagerProvider) {
    return new Marketplace_Factory(partnerManagerProvider);
  }

  public static Marketplace newMarketplace(PartnerManager partnerManager) {
    return new Marketplace(partnerManager);
  }
}
