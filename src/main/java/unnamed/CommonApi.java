/*
 * Static holders for one API: a client key and client builder, an Api named "Common.API" built
 * from them, and an implementation object.
 */
package unnamed;

public final class CommonApi {
    public static final Api.ClientKey<CommonClient> clientKey = new Api.ClientKey<CommonClient>();
    public static final Api.ClientBuilder<CommonClient, Object> clientBuilder = new ClientFactory();
    /**
     * Built after clientBuilder and clientKey because static fields initialize in textual order,
     * so both are already set here.
     */
    public static final Api<Object> apiInstance =
            new Api<Object>("Common.API", clientBuilder, clientKey);
    public final static CommonApiImpl api = new CommonApiImpl();
}
