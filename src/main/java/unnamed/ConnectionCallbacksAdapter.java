/*
 * Holds a GmsClient connection-callbacks object so it can be passed where ApiClient client
 * callbacks are expected.
 */
package unnamed;

public final class ConnectionCallbacksAdapter implements ApiClient.ClientCallbacks {
    public final GmsClient.ConnectionCallbacks callbacks;

    public ConnectionCallbacksAdapter(GmsClient.ConnectionCallbacks connectionCallbacks) {
        this.callbacks = connectionCallbacks;
    }
}
