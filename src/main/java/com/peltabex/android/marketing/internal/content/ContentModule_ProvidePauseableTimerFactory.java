/*
 * Adapts ContentModule.providePauseableTimer to Dagger's Factory interface, keeping the module and
 * delegating to it on each request.
 */
package com.peltabex.android.marketing.internal.content;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ContentModule_ProvidePauseableTimerFactory implements Factory<PauseableTimer> {
  private final ContentModule module;

  public ContentModule_ProvidePauseableTimerFactory(ContentModule module) {  
    this.module = module;
  }

  @Override
  public PauseableTimer get() {  
    // Each get invokes the module method again; a null timer from the module throws from
    // checkNotNull with the message shown.
    return Preconditions.checkNotNull(
        module.providePauseableTimer(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static ContentModule_ProvidePauseableTimerFactory create(ContentModule module) {  
    return new ContentModule_ProvidePauseableTimerFactory(module);
  }

  /** Proxies {@link ContentModule#providePauseableTimer()}. */
  public static PauseableTimer proxyProvidePauseableTimer(ContentModule instance) {  
    return Preconditions.checkNotNull(instance.providePauseableTimer(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
