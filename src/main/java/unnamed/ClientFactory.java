/*
 * Builds the API client for this service by passing the context, looper, settings and both
 * connection callbacks to a new ServiceClient, without using the options argument.
 */
package unnamed;

import android.content.Context;
import android.os.Looper;

public final class ClientFactory extends Api.AbstractClientBuilder {

    @Override
    public final Api.Client buildClient(final Context context, final Looper looper, final ClientSettings clientSettings,
                                        final Object options, final GoogleApiClient.ConnectionCallbacks connectedListener,
                                        final GoogleApiClient.OnConnectionFailedListener connectionFailedListener) {
        return new ServiceClient(context, looper, clientSettings, connectedListener, connectionFailedListener);
    }
}
