/*
 * Reacts to connection events for a ClientConnection and changes its shared fields only while
 * holding the owner's lock. A first suspension marks the owner as reconnecting and schedules a
 * reconnect. A suspension while already reconnecting gives up: it forwards the event to the
 * owner's callbacks and clears both stored results. A connect or a failure records the status and
 * notifies the owner.
 */
package unnamed;

import android.os.Bundle;

public final class ConnectionResultHandler implements ConnectionCallbacks{

    public final ClientConnection owner;

    public ConnectionResultHandler(ClientConnection owner, ReconnectTask reconnectTask) {
        this.owner = owner;
    }

    @Override
    public final void onConnectionSuspended(int flags, boolean neverAgain) {
        owner.lock.lock();
        try {
            // Example: a suspend followed by a second suspend before any connect. The first sets
            // reconnecting and schedules a retry. The second clears the flag and reports the
            // suspension.
            if (owner.reconnecting) {
                owner.reconnecting = false;
                owner.callbacks.onConnectionSuspended(flags, neverAgain);
                owner.connectionResult = null;
                owner.pendingResult = null;
            } else {
                owner.reconnecting = true;
                owner.reconnectManager.scheduleReconnect(flags);
            }
        } finally {
            owner.lock.unlock();
        }
    }

    @Override
    public final void onConnected(Bundle data) {
        owner.lock.lock();
        try {
            owner.connectionResult = ConnectionStatus.SUCCESS;
            ClientConnection.notifyConnectionResult(owner);
        } finally {
            owner.lock.unlock();
        }
    }

    @Override
    public final void onConnectionFailed(ConnectionStatus connectionResult) {
        owner.lock.lock();
        try {
            owner.connectionResult = connectionResult;
            ClientConnection.notifyConnectionResult(owner);
        } finally {
            owner.lock.unlock();
        }
    }
}
