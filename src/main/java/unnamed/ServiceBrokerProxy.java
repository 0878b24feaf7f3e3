/*
 * Client-side binder proxy that calls getService on a remote IGmsServiceBroker. It writes the
 * interface token, the callbacks' binder and the request into a Parcel and makes a two-way
 * transaction. It then rethrows any exception that the remote side wrote into the reply.
 */
package unnamed;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class ServiceBrokerProxy implements GmsServiceBroker {
    public final IBinder remote;

    public ServiceBrokerProxy(IBinder remote) {
        this.remote = remote;
    }

    @Override
    public final IBinder asBinder() {
        return this.remote;
    }

    @Override
    public final void getService(GmsCallbacks callbacks, ServiceRequest request) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try {
            data.writeInterfaceToken("com.google.android.gms.common.internal.IGmsServiceBroker");
            data.writeStrongBinder(callbacks.asBinder());
            // Writes a 1 ahead of the request, as AIDL proxies do to mark a Parcelable as
            // non-null.
            data.writeInt(1);
            request.writeToParcel(data, 0);
            this.remote.transact(46, data, reply, 0);
            reply.readException();
        } finally {
            // Both parcels are recycled even when the transaction or readException() throws.
            reply.recycle();
            data.recycle();
        }

    }
}
