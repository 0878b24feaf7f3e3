/*
 * Decodes incoming binder transactions for the GMS callbacks interface and forwards them to the
 * post-init callback. Codes 1 and 3 both end in onPostInitComplete, and code 3 first stores the
 * connection info on the client. Code 2 is read and then discarded, and any other code returns
 * false so it stays unhandled.
 */
package unnamed;

import com.google.android.gms.common.internal.Preconditions;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.util.Log;

public interface GmsCallbacks extends IInterface {

    /**
     * The stub assumes its concrete subclass is ApiClient.Callbacks; the casts below throw
     * ClassCastException otherwise.
     */
    public static abstract class GmsCallbacksStub extends BinderStub implements GmsCallbacks {
        public GmsCallbacksStub() {
            super("com.google.android.gms.common.internal.IGmsCallbacks");
        }

        @Override
        public final boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) {
            int pid;
            if (code == 1) {
                pid = data.readInt();
                IBinder br = data.readStrongBinder();
                Bundle b = ParcelHelper.readParcelable(data, Bundle.CREATOR);
                ((ApiClient.Callbacks) this).onPostInitComplete(pid, br, b);
            } else if (code == 2) {
                data.readInt();
                ParcelHelper.readParcelable(data, Bundle.CREATOR);
                Log.wtf("GmsClient", "received deprecated onAccountValidationComplete callback, ignoring", new Exception());
            } else {
                if (code != 3) {
                    return false;
                }
                pid = data.readInt();
                IBinder re = data.readStrongBinder();

                FeatureBundleParcel featureBundleParcel = ParcelHelper.readParcelable(data, FeatureBundleParcel.CREATOR);
                ApiClient.Callbacks client = (ApiClient.Callbacks) this;
                // checkNotNull throws with this message when the callbacks have no client, so the
                // connection info is stored only while one is attached.
                Preconditions.checkNotNull(client.client, "onPostInitCompleteWithConnectionInfo can be called only once per call togetRemoteService");
                Preconditions.checkNotNull(featureBundleParcel);
                client.client.connectionInfo = featureBundleParcel;
                Bundle b = featureBundleParcel.extras;
                client.onPostInitComplete(pid, re, b);
            }
            // Every handled code, the deprecated one included, writes a no-exception header and
            // reports true.
            reply.writeNoException();
            return true;
        }
    }
}
