package unnamed;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Despite its name, this creator builds AccountResolutionResult objects.
 */
public final class ConnectionInfoCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel parcel) {
        // readHeader returns the end position of the object. Fields are read until the parcel
        // reaches it.
        int end = ParcelUtils2.readHeader(parcel);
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
                                ParcelUtils2.skipField(parcel, header);
                            } else {
                                flag1 = ParcelUtils2.readBoolean(parcel, header);
                            }
                        } else {
                            flag2 = ParcelUtils2.readBoolean(parcel, header);
                        }
                    } else {
                        connectionResult =
                            (ConnectionResult) ParcelUtils2.readParcelable(parcel, header, ConnectionResult.CREATOR);
                    }
                } else {
                    iBinder = ParcelUtils2.readBinder(parcel, header);
                }
            } else {
                versionCode = ParcelUtils2.readInt(parcel, header);
            }
        }
        // Called after the loop to check the final position against end.
        ParcelUtils2.checkEnd(parcel, end);
        // Field 4 fills flag2 and field 5 fills flag1. The constructor takes flag2 first.
        return new AccountResolutionResult(versionCode, iBinder, connectionResult, flag2, flag1);
    }

    @Override
    public final Object[] newArray(int i) {
        return new AccountResolutionResult[i];
    }
}
