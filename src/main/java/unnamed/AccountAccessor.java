/*
 * Binder interface with a single call that returns an Account. Stub.asInterface hands back the
 * same-process implementation when the binder has one registered under the descriptor, and
 * otherwise wraps the binder in Proxy, which marshals each call across processes. A null binder
 * yields null.
 */
package unnamed;

import android.accounts.Account;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface AccountAccessor extends IInterface {
    Account getAccount() throws RemoteException;

    public static abstract class Stub extends BaseStub implements AccountAccessor {

        public static final class Proxy extends BaseProxy implements AccountAccessor {
            public Proxy(IBinder iBinder) {
                super(iBinder, "com.google.android.gms.common.internal.IAccountAccessor");
            }

            @Override
            public final Account getAccount() throws RemoteException {
                // Transaction code 2 carries only the interface token. The data parcel is recycled
                // in finally on every path, while reply is recycled before rethrowing on failure,
                // or only after the Account has been read from it on success.
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(descriptor);
                Parcel reply = Parcel.obtain();
                try {
                    remote.transact(2, data, reply, 0);
                    reply.readException();
                } catch (RemoteException | RuntimeException e) {
                    reply.recycle();
                    throw e;
                } finally {
                    data.recycle();
                }
                Account account = ParcelUtils.readTyped(reply, Account.CREATOR);
                reply.recycle();
                return account;
            }
        }

        public static AccountAccessor asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface localInterface = iBinder.queryLocalInterface("com.google.android.gms.common.internal.IAccountAccessor");
            if (localInterface instanceof AccountAccessor) {
                return (AccountAccessor) localInterface;
            }
            return new Proxy(iBinder);
        }

        protected Stub() {
            super("com.google.android.gms.common.internal.IAccountAccessor");
        }
    }
}
