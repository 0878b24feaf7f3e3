package unnamed;

import android.accounts.Account;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;

/**
 * Reads a GoogleSignInOptions from a parcel laid out as tagged fields.
 */
public final class GoogleSignInOptionsCreator implements Parcelable.Creator
{

    public final Object createFromParcel(Parcel parcel)
    {
        // This is the end position of the object; fields are read until it is reached.
        int i = ParcelUtils2.validateObjectHeader(parcel);
        ArrayList arraylist = null;
        int j = 0;
        Account account = null;
        boolean flag = false;
        boolean flag1 = false;
        boolean flag2 = false;
        String s = null;
        String s1 = null;
        ArrayList arraylist1 = null;
        for (; parcel.dataPosition() < i;)
        {
            int k = parcel.readInt();
            // The low 16 bits of each header hold the field id. The whole header is passed on
            // because the readers also need the field's size. Unknown ids are skipped.
            switch (0xffff & k)
            {
            default:
                ParcelUtils2.skipUnknownField(parcel, k);
                break;

            case 1:
                j = ParcelUtils2.readInt(parcel, k);
                break;

            case 2:
                arraylist1 = ParcelUtils2.createTypedList(parcel, k, Scope.CREATOR);
                break;

            case 3:
                account = ParcelUtils2.createParcelable(parcel, k, Account.CREATOR);
                break;

            case 4:
                flag = ParcelUtils2.readBoolean(parcel, k);
                break;

            case 5:
                flag1 = ParcelUtils2.readBoolean(parcel, k);
                break;

            case 6:
                flag2 = ParcelUtils2.readBoolean(parcel, k);
                break;

            case 7:
                s = ParcelUtils2.createString(parcel, k);
                break;

            case 8:
                s1 = ParcelUtils2.createString(parcel, k);
                break;

            case 9:
                arraylist = ParcelUtils2.createTypedList(parcel, k, IntPairBundle.CREATOR);
                break;
            }
        }

        // Fails if reading did not stop exactly at the object's end.
        ParcelUtils2.ensureAtEnd(parcel, i);
        // Fields absent from the parcel keep their defaults of 0, null or false.
        return new GoogleSignInOptions(j, arraylist1, account, flag, flag1, flag2, s, s1, GoogleSignInOptions.e(arraylist));
    }

    public final Object[] newArray(int i)
    {
        return new GoogleSignInOptions[i];
    }
}
