/*
 * Receives binder transactions for the sign-in callbacks interface and decodes each one by its
 * transaction code. Codes 3, 4, 6, 7 and 8 are accepted; only code 8 calls a method, onRequest,
 * with the decoded request, while the others read their parcelables. Any other code returns false,
 * so the transaction is reported as unhandled.
 */
package unnamed;

import android.os.Parcel;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

public abstract class SignInCallbacksStub extends BinderStub implements SignInCallbacks {
    public SignInCallbacksStub() {
        // The descriptor string names the interface this stub answers on the binder.
        super("com.google.android.gms.signin.internal.ISignInCallbacks");
    }

    @Override
    public boolean dispatchTransaction(int i, Parcel parcel, Parcel parcel2, int i2) {
        if (i != 3) {
            if (i != 4) {
                if (i != 6) {
                    if (i != 7) {
                        if (i != 8) {
                            return false;
                        }
                        onRequest(ParcelUtils.readParcelable(parcel, Request.CREATOR));
                    } else {
                        Status status = ParcelUtils.readParcelable(parcel, Status.CREATOR);
                        GoogleSignInAccount googleSignInAccount = ParcelUtils.readParcelable(parcel, GoogleSignInAccount.CREATOR);
                    }
                } else {
                    Status status2 = ParcelUtils.readParcelable(parcel, Status.CREATOR);
                }
            } else {
                Status status3 = ParcelUtils.readParcelable(parcel, Status.CREATOR);
            }
        } else {
            ConnectionResult connectionResult = ParcelUtils.readParcelable(parcel, ConnectionResult.CREATOR);
            SignInAccountResponse signInAccountResponse = ParcelUtils.readParcelable(parcel, SignInAccountResponse.CREATOR);
        }
        // Every accepted code replies with a result that carries no exception.
        parcel2.writeNoException();
        return true;
    }
}
