/*
 * Builds a new ContextualStore on every get call, fetching the Context and ConfigProvider from the
 * injected providers at that moment, so no store is shared between calls.
 */
package unnamed;

import android.content.Context;

public final class ContextualStoreFactory implements Provider {

  public final Provider<Context> contextProvider;
  public final Provider<ConfigProvider> configProvider;

  public ContextualStoreFactory(Provider<Context> contextProvider,
                                Provider<ConfigProvider> configProvider) {
    this.contextProvider = contextProvider;
    this.configProvider = configProvider;
  }

  @Override
  public Object get() {
    return new ContextualStore(contextProvider.get(), configProvider.get());
  }
}
