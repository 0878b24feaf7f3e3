/*
 * Builds a new ClientConfig each time get() is called, passing it the Context, the String and the
 * Integer (unboxed to int) taken from the three injected providers.
 */
package unnamed;

import android.content.Context;

public final class ConfigFactory implements Provider {

    public final Provider<Context> contextProvider;
    public final Provider<String> nameProvider;
    public final Provider<Integer> intProvider;

    public ConfigFactory(
            Provider<Context> contextProvider,
            Provider<String> nameProvider,
            Provider<Integer> intProvider) {

        this.contextProvider = contextProvider;
        this.nameProvider = nameProvider;
        this.intProvider = intProvider;
    }

    @Override
    public Object get() {

        // All three providers are asked again on every call, and intValue() throws a
        // NullPointerException if intProvider returns null.
        return new ClientConfig(contextProvider.get(), nameProvider.get(), intProvider.get().intValue());
    }
}
