/*
 * Sends a ProfileData to a remote binder service by writing it into an obtained Parcel and making
 * a one-way transaction with code 1.
 */
package unnamed;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class CommonServiceProxy extends BaseProxy implements RemoteCallback {

	public CommonServiceProxy(final IBinder iBinder) {
		super(iBinder, "com.google.android.gms.common.internal.service.ICommonService");
	}

	@Override
	public final void deliverResult(final ProfileData profileData) throws RemoteException {
		final Parcel obtainParcel = obtainParcel();

		ParcelUtils.writeParcelable(obtainParcel, profileData);

		try {
			// transaction code 1, sent one-way
			remote.transact(1, obtainParcel, null, 1);
		}

		finally {
			// Recycling in finally returns the parcel even when transact throws a RemoteException.
			obtainParcel.recycle();
		}
	}
}
