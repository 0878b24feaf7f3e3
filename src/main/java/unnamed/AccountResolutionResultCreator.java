/*
 * Rebuilds an AccountResolutionResult from a parcel in the SafeParcel layout. That layout is a
 * header giving the object's end, followed by tagged fields that may come in any order. The
 * creator walks the fields, sends each one by its id to the matching SafeParcelReader call, and
 * stores the value in a local. It then passes all the locals to the constructor. newArray serves
 * the array half of the Parcelable creator contract.
 */
package unnamed;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Builds AccountResolutionResult objects from a parcel.
 */
public final class AccountResolutionResultCreator implements Parcelable.Creator {

    /**
     * Field ids map as follows: 1 is the version code, 2 the binder, 3 the nested
     * ConnectionResult, and 4 and 5 the two booleans. Each read simply overwrites its local, so a
     * field id that appears twice keeps its later value.
     */
    @Override
    public final Object createFromParcel(Parcel parcel) {
        // readHeader returns the end position of the object. Fields are read until the parcel
        // reaches it.
        int end = SafeParcelReader.readHeader(parcel);
        IBinder iBinder = null;
        ConnectionResult connectionResult = null;
        boolean flag2 = false;
        boolean flag1 = false;
        // Any field missing from the parcel keeps these defaults.
        int versionCode = 0;
        while (parcel.dataPosition() < end) {
            int header = parcel.readInt();
            // The field id is the low 16 bits of the header. For example, 65537 & 65535 = 1. The
            // full header is passed on to each reader.
            int fieldId = header & 65535;
            if (fieldId != 1) {
                if (fieldId != 2) {
                    if (fieldId != 3) {
                        if (fieldId != 4) {
                            if (fieldId != 5) {
                                // Unknown field ids are skipped, so extra fields from a writer do
                                // not break parsing.
                                SafeParcelReader.skipField(parcel, header);
                            } else {
                                flag1 = SafeParcelReader.readBoolean(parcel, header);
                            }
                        } else {
                            flag2 = SafeParcelReader.readBoolean(parcel, header);
                        }
                    } else {
                        // The nested object is rebuilt by ConnectionResult's own creator, which is
                        // passed in as the third argument.
                        connectionResult =
                            (ConnectionResult) SafeParcelReader.readParcelable(parcel, header, ConnectionResult.CREATOR);
                    }
                } else {
                    iBinder = SafeParcelReader.readBinder(parcel, header);
                }
            } else {
                versionCode = SafeParcelReader.readInt(parcel, header);
            }
        }
        // Called after the loop to check the final position against end.
        SafeParcelReader.checkEnd(parcel, end);
        // Field 4 fills flag2 and field 5 fills flag1. The constructor takes flag2 first.
        return new AccountResolutionResult(versionCode, iBinder, connectionResult, flag2, flag1);
    }

    /**
     * Returns a typed AccountResolutionResult array of the requested length, with every slot null.
     */
    @Override
    public final Object[] newArray(int i) {
        return new AccountResolutionResult[i];
    }
}
