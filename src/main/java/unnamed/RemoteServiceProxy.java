/*
 * Base for Binder client proxies. The caller obtains a parcel that already carries the interface
 * token, writes its arguments, then calls transact. transact performs a synchronous call, checks
 * the reply for a remote exception and recycles both parcels. RemoteException is rethrown
 * unchecked.
 */
package unnamed;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class RemoteServiceProxy implements IInterface {
    public final IBinder remote;
    public final String descriptor;

    public RemoteServiceProxy(IBinder remote, String interfaceDescriptor) {
        this.remote = remote;
        descriptor = interfaceDescriptor;
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }

    public final Parcel obtainRequestParcel() {
        Parcel parcel = Parcel.obtain();
        parcel.writeInterfaceToken(descriptor);
        return parcel;
    }

    public final void transact(int code, Parcel data) {
        try {
            final Parcel reply = Parcel.obtain();
            try {
                // Flags 0 make this a blocking call that waits for the reply. readException
                // rethrows any exception the remote side wrote.
                remote.transact(code, data, reply, 0);
                reply.readException();
            } finally {
                // The request parcel is recycled here too, so callers must not touch it after
                // transact.
                data.recycle();
                reply.recycle();
            }
        } catch (RemoteException e) {
            throw sneakyThrow(e);
        }
    }

    // rethrows the checked exception unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The original exception propagates unchanged; the throw keyword only satisfies the
        // compiler.
        throw (T) thrown;
    }
}
