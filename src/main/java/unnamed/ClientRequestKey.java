/*
 * Pairs a ConnectionResult with an integer id; Preconditions.checkNotNull rejects a null client.
 */
package unnamed;

import com.google.android.gms.common.internal.Preconditions;

public final class ClientRequestKey {
    public final ConnectionResult client;
    public final int connectionId;

    public ClientRequestKey(ConnectionResult client, int key) {
        Preconditions.checkNotNull(client);
        this.client = client;
        this.connectionId = key;
    }
}
