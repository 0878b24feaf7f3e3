/*
 * Builds an IdClient for the Api framework. It casts the untyped options to IdClientOptions, so
 * options of another type throw ClassCastException.
 */
package unnamed;

import android.content.Context;
import android.os.Looper;

public final class IdClientFactory extends Api.ClientBuilder {
    @Override
    public final Api.Client buildClient(Context context, Looper looper, ClientSettings clientSettings, Object opts, GmsClient.ConnectionCallbacks callbacks, GmsClient.ConnectionFailedListener onFailedListener) {
        IdClientOptions extras = (IdClientOptions) opts;
        return new IdClient(context, looper, clientSettings, extras, callbacks, onFailedListener);
    }
}
