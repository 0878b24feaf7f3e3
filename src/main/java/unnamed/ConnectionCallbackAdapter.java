/*
 * Updates a ClientConnection's shared state from connection callbacks, always under the
 * connection's lock. A connect merges the connection hint and marks localResult successful, a
 * failure stores its result, and both then let ClientConnection.checkCompletion judge the whole
 * connection.
 */
package unnamed;

import android.os.Bundle;

public final class ConnectionCallbackAdapter implements ConnectionCallbacks {
    public final ClientConnection client;

    public ConnectionCallbackAdapter(ClientConnection client, ReconnectTask reconnectTask) {
        this.client = client;
    }

    @Override
    public final void onConnectionSuspended(int cause, boolean retry) {
        client.lock.lock();
        try {
            // While the remote side has succeeded, the first suspension is passed to the remote
            // client and marked pending; a later one, or any when it has not succeeded, is
            // reported to the callbacks and clears both results.
            if (client.pendingSuspension || client.remoteResult == null || !client.remoteResult.isSuccess()) {
                client.pendingSuspension = false;
                client.callbacks.notifyConnectionSuspended(cause, retry);
                client.remoteResult = null;
                client.localResult = null;
                return;
            }
            client.pendingSuspension = true;
            this.client.remoteClient.suspend(cause);
        } finally {
            this.client.lock.unlock();
        }
    }

    @Override
    public final void onConnected(Bundle bundle) {
        this.client.lock.lock();
        try {
            // The first bundle becomes the hint and later bundles are merged into it; a null
            // bundle leaves the hint unchanged.
            Bundle hint = client.connectionHint;
            if (hint == null) {
                client.connectionHint = bundle;
            } else if (bundle != null) {
                hint.putAll(bundle);
            }
            this.client.localResult = ConnectionResult.SUCCESS;
            ClientConnection.checkCompletion(this.client);
        } finally {
            this.client.lock.unlock();
        }
    }

    @Override
    public final void onConnectionFailed(ConnectionResult connectionResult) {
        this.client.lock.lock();
        try {
            this.client.localResult = connectionResult;
            ClientConnection.checkCompletion(this.client);
        } finally {
            this.client.lock.unlock();
        }
    }
}
