/*
 * Implements ClientBase.ClientListener by holding the connection-failed listener passed to its
 * constructor.
 */
package unnamed;

public final class ApiClientCallbacks implements ClientBase.ClientListener {

    public final ApiClient.ConnectionFailedListener clientConfig;

    public ApiClientCallbacks(ApiClient.ConnectionFailedListener clientConfig) {
        this.clientConfig = clientConfig;
    }
}
