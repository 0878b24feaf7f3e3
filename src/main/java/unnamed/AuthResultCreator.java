package unnamed;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import android.accounts.Account;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

/**
 * A Creator is required for every type of {@link android.os.Parcelable}.
 */
public final class AuthResultCreator implements Parcelable.Creator {

    /**
     * Create a new instance of the Parcelable class, instantiating it from the given Parcel whose data had previously been written.
     */
    @Override
    public final Object createFromParcel(Parcel in) {
        // Fields missing from the parcel keep these defaults: 0 or null.
        Account account = null;
        int resultCode = 0;
        GoogleSignInAccount signInAccount = null;
        int statusCode = 0;

        // end is the position where this object's data stops. The loop reads field headers until
        // it gets there.
        int end = SafeParcelReader.readHeader(in);

        while (in.dataPosition() < end) {
            int param = in.readInt();
            // The low 16 bits of each field header carry the field id. For example, 0x00040010 is
            // field 4.
            switch (0xFFFF & param) {
                case 1:
                    resultCode = SafeParcelReader.readInt(in, param);
                    break;
                case 2:
                    account = SafeParcelReader.readParcelable(in, param, Account.CREATOR);
                    break;
                case 3:
                    statusCode = SafeParcelReader.readInt(in, param);
                    break;
                case 4:
                    signInAccount = SafeParcelReader.readParcelable(in, param, GoogleSignInAccount.CREATOR);
                    break;
                default:
                    // Unknown ids are skipped, so parcels carrying extra fields still read.
                    SafeParcelReader.skipUnknownField(in, param);
            }
        }

        SafeParcelReader.finishHeader(in, end);

        return new AccountAuthResult(resultCode, account, statusCode, signInAccount);
    }

    /**
     * Create a new array of the Parcelable class.
     */
    @Override
    public final Object[] newArray(int size) {

        // The array element type is the concrete result class, not Object.
        return new AccountAuthResult[size];
    }
}
