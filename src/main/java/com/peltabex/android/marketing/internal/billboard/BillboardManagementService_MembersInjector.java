/*
 * Fills the two @Inject fields of BillboardManagementService from Dagger providers. injectMembers
 * asks each provider for a value on every call and passes it to a static setter, which assigns the
 * package-visible field directly.
 */
package com.peltabex.android.marketing.internal.billboard;

import com.peltabex.android.PeltabexContext;
import com.peltabex.android.marketing.internal.content.MarketingContentStore;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class BillboardManagementService_MembersInjector implements MembersInjector<BillboardManagementService> {
  private final Provider<PeltabexContext> mPeltabexProvider;
  private final Provider<MarketingContentStore> mContentStoreProvider;

  public BillboardManagementService_MembersInjector(Provider<PeltabexContext> mPeltabexProvider, Provider<MarketingContentStore> mContentStoreProvider) {  
    this.mPeltabexProvider = mPeltabexProvider;
    this.mContentStoreProvider = mContentStoreProvider;
  }

  public static MembersInjector<BillboardManagementService> create(Provider<PeltabexContext> mPeltabexProvider, Provider<MarketingContentStore> mContentStoreProvider) {  
      return new BillboardManagementService_MembersInjector(mPeltabexProvider, mContentStoreProvider);
  }

  /**
   * The PeltabexContext field is set before the content store, and each provider's get runs once
   * per call, so a provider that creates new objects gives every injected service its own
   * instances.
   */
  @Override
  public void injectMembers(BillboardManagementService instance) {  
    injectMPeltabex(instance, mPeltabexProvider.get());
    injectMContentStore(instance, mContentStoreProvider.get());
  }

  /**
   * Static so a caller that already holds a value can assign the field without a provider; there
   * is no null check, so a null value is stored as is.
   */
  public static void injectMPeltabex(BillboardManagementService instance, PeltabexContext mPeltabex) {  
    instance.mPeltabex = mPeltabex;
  }

  public static void injectMContentStore(BillboardManagementService instance, MarketingContentStore mContentStore) {  
    instance.mContentStore = mContentStore;
  }
}
