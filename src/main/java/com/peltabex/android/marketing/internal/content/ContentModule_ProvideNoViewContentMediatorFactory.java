/*
 * Adapts ContentModule.provideNoViewContentMediator to Dagger's Factory interface by holding the
 * module and delegating to it on each request.
 */
package com.peltabex.android.marketing.internal.content;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ContentModule_ProvideNoViewContentMediatorFactory implements Factory<NoViewContentMediator> {
  private final ContentModule module;

  public ContentModule_ProvideNoViewContentMediatorFactory(ContentModule module) {  
    this.module = module;
  }

  @Override
  public NoViewContentMediator get() {  
    // Calls the module again on every get, so any sharing of instances is up to the module. A null
    // return throws from checkNotNull instead of being passed on.
    return Preconditions.checkNotNull(
        module.provideNoViewContentMediator(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static ContentModule_ProvideNoViewContentMediatorFactory create(ContentModule module) {  
    return new ContentModule_ProvideNoViewContentMediatorFactory(module);
  }

  /** Proxies {@link ContentModule#provideNoViewContentMediator()}. */
  public static NoViewContentMediator proxyProvideNoViewContentMediator(ContentModule instance) {  
    return Preconditions.checkNotNull(instance.provideNoViewContentMediator(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
