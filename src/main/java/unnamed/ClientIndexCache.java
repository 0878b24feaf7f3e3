/*
 * Gives each API client an index and caches it by the client's index key, so that each key is
 * asked of the Availability object at most once. Clients that need no index always get 0.
 */
package unnamed;

import com.google.android.gms.common.internal.Preconditions;
import android.content.Context;
import android.util.SparseIntArray;

public class ClientIndexCache {
    public final SparseIntArray indexMap;
    public Availability availability;

    public ClientIndexCache(Availability availability) {
        this.indexMap = new SparseIntArray();
        Preconditions.checkNotNull(availability);
        this.availability = availability;
    }

    public int getClientIndex(Context context, Api.Client client) {
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(client);
        if (!client.requiresIndex()) {
            return 0;
        } else {
            int indexKey = client.getIndexKey();
            // The value -1 marks a key that is not cached yet.
            int i = this.indexMap.get(indexKey, -1);
            if (i != -1) {
                return i;
            }
            int clientIndex = -1;
            for (int j = 0; j < this.indexMap.size(); j++) {
                int otherKey = this.indexMap.keyAt(j);
                // If a larger key is already cached as 0, this key also gets 0 without a query.
                // For example, with {5: 0} cached, key 3 gets 0, while key 7 falls through to
                // availability.getIndex.
                if (otherKey > indexKey && this.indexMap.get(otherKey) == 0) {
                    clientIndex = 0;
                    break;
                }
            }
            if (clientIndex == -1) {
                clientIndex = this.availability.getIndex(context, indexKey);
            }
            // Both shortcut and queried results are cached, so later calls return without
            // scanning.
            this.indexMap.put(indexKey, clientIndex);

            return clientIndex;
        }
    }
}
