/*
 * Adapts ContentModule.provideFlexibleContentMediator to Dagger's Factory interface: the factory
 * keeps the module and calls that method whenever an instance is requested.
 */
package com.peltabex.android.marketing.internal.content;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ContentModule_ProvideFlexibleContentMediatorFactory implements Factory<FlexibleInAppContentMediator> {
  private final ContentModule module;

  public ContentModule_ProvideFlexibleContentMediatorFactory(ContentModule module) {  
    this.module = module;
  }

  @Override
  public FlexibleInAppContentMediator get() {  
    // The module method runs on every call, so whether callers share one mediator depends on the
    // module. A null result throws from Preconditions.checkNotNull with the message given.
    return Preconditions.checkNotNull(
        module.provideFlexibleContentMediator(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static ContentModule_ProvideFlexibleContentMediatorFactory create(ContentModule module) {  
    return new ContentModule_ProvideFlexibleContentMediatorFactory(module);
  }

  /** Proxies {@link ContentModule#provideFlexibleContentMediator()}. */
  public static FlexibleInAppContentMediator proxyProvideFlexibleContentMediator(ContentModule instance) {  
    return Preconditions.checkNotNull(instance.provideFlexibleContentMediator(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
