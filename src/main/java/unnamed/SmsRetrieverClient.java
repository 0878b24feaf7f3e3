/*
 * Supplies what a ConnectionClient needs for the Play services SMS Retriever API: the constant 126
 * passed to the base constructor, a minimum APK version, the interface descriptor, the start
 * action and the feature list, plus a factory for the service interface.
 */
package unnamed;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

public final class SmsRetrieverClient extends ConnectionClient {
    public SmsRetrieverClient(Context context, Looper looper, ClientSettings clientSettings, GmsClient.ConnectionCallbacks connectionCallbacks, GmsClient.ConnectionFailedListener connectionFailedListener) {
        super(context, looper, 126, clientSettings, connectionCallbacks, connectionFailedListener);
    }

    @Override
    public final int getMinApkVersion() {
        return 12451000;
    }

    @Override
    public final String getServiceDescriptor() {
        // The same descriptor is used in the local-interface lookup in createServiceInterface.
        return "com.google.android.gms.auth.api.phone.internal.ISmsRetrieverApiService";
    }

    @Override
    public final String getStartServiceAction() {
        return "com.google.android.gms.auth.api.phone.service.SmsRetrieverApiService.START";
    }

    @Override
    public final IInterface createServiceInterface(IBinder iBinder) {
        // A null binder yields no interface.
        if (iBinder == null) {
            return null;
        }
        // When the service object is in this process, its local interface is returned directly;
        // otherwise calls go through a proxy over the binder.
        IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.auth.api.phone.internal.ISmsRetrieverApiService");
        if (queryLocalInterface instanceof SmsRetrieverService) {
            return (SmsRetrieverService) queryLocalInterface;
        }
        return new SmsRetrieverServiceProxy(iBinder);
    }

    @Override
    public final Feature[] getFeatures() {
        return SmsRetrieverFeatures.features;
    }
}
