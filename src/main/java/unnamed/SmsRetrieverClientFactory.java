/*
 * Builds an SmsRetrieverClient for the Api framework. The options argument is not passed on, only
 * the context, looper, settings and both connection listeners.
 */
package unnamed;

import android.content.Context;
import android.os.Looper;

public final class SmsRetrieverClientFactory extends Api.ClientBuilder {
    @Override
    public final Api.Client buildClient(Context context, Looper looper, ClientSettings clientSettings, Object gmsOptions, GmsClient.ConnectionCallbacks connectionCallbacks, GmsClient.ConnectionFailedListener connectionFailedListener) {
        return new SmsRetrieverClient(context, looper, clientSettings, connectionCallbacks, connectionFailedListener);
    }
}
