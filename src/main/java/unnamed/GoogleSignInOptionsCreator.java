/*
 * Rebuilds GoogleSignInOptions from a safe-parcel Parcel. The object header gives the end
 * position, then each field header picks one of nine numbered fields to read, and unknown fields
 * are skipped. Fields missing from the parcel keep their defaults of zero, false or null.
 */
package unnamed;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import android.accounts.Account;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;

public final class GoogleSignInOptionsCreator implements Parcelable.Creator
{

    public final Object createFromParcel(Parcel parcel)
    {
        int i = SafeParcelReader.validateObjectHeader(parcel);
        ArrayList arraylist = null;
        int j = 0;
        Account account = null;
        boolean flag = false;
        boolean flag1 = false;
        boolean flag2 = false;
        String s = null;
        String s1 = null;
        ArrayList arraylist1 = null;
        // Each pass reads one field header and its value, which moves the data position until it
        // reaches the end from the object header.
        for (; parcel.dataPosition() < i;)
        {
            int k = parcel.readInt();
            // The low 16 bits of the header hold the field id; for example, a header whose low
            // half is 7 is read into string s.
            switch (0xffff & k)
            {
            default:
                SafeParcelReader.skipUnknownField(parcel, k);
                break;

            case 1:
                j = SafeParcelReader.readInt(parcel, k);
                break;

            case 2:
                arraylist1 = SafeParcelReader.createTypedList(parcel, k, Scope.CREATOR);
                break;

            case 3:
                account = SafeParcelReader.createParcelable(parcel, k, Account.CREATOR);
                break;

            case 4:
                flag = SafeParcelReader.readBoolean(parcel, k);
                break;

            case 5:
                flag1 = SafeParcelReader.readBoolean(parcel, k);
                break;

            case 6:
                flag2 = SafeParcelReader.readBoolean(parcel, k);
                break;

            case 7:
                s = SafeParcelReader.createString(parcel, k);
                break;

            case 8:
                s1 = SafeParcelReader.createString(parcel, k);
                break;

            case 9:
                arraylist = SafeParcelReader.createTypedList(parcel, k, IntPairBundle.CREATOR);
                break;
            }
        }

        // Throws if reading did not stop exactly at the end position, so a parcel whose sizes
        // disagree fails.
        SafeParcelReader.ensureAtEnd(parcel, i);
        // The list from field 9, which may be null, goes through GoogleSignInOptions.e before
        // construction, and field 2 supplies the scope list.
        return new GoogleSignInOptions(j, arraylist1, account, flag, flag1, flag2, s, s1, GoogleSignInOptions.e(arraylist));
    }

    public final Object[] newArray(int i)
    {
        // Returns an array of the requested length with every slot null, as the Parcelable.Creator
        // contract requires.
        return new GoogleSignInOptions[i];
    }
}
