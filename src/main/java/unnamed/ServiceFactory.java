/*
 * A provider that builds a new ServiceImpl on each get call. It pulls one value from each of its
 * four providers, in client, session, config and cache order. No instance is kept between calls.
 */
package unnamed;

public final class ServiceFactory implements Provider {
    public final Provider<ClientImpl> clientProvider;
    public final Provider<ClientImpl> sessionProvider;
    public final Provider<Provided> configProvider;
    public final Provider<ClientConfig> cacheProvider;

    public ServiceFactory(Provider<ClientImpl> client, Provider<ClientImpl> session, Provider<Provided> config, Provider<ClientConfig> cache) {
        this.clientProvider = client;
        this.sessionProvider = session;
        this.configProvider = config;
        this.cacheProvider = cache;
    }

    @Override
    public Object get() {
        return new ServiceImpl(this.clientProvider.get(), this.sessionProvider.get(), this.configProvider.get(), this.cacheProvider.get());
    }
}
