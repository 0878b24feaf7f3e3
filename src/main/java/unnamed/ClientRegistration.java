/*
 * Holds a client callback, its integer id and its connection holder together as one immutable
 * value.
 */
package unnamed;

public final class ClientRegistration {
    public final ApiCallback client;
    public final int clientId;
    public final ConnectionHolder<?> api;

    public ClientRegistration(ApiCallback client, int clientId, ConnectionHolder<?> api) {
        this.client = client;
        this.clientId = clientId;
        this.api = api;
    }
}
