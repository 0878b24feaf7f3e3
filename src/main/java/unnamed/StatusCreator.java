/*
 * Rebuilds a Status from a SafeParcelable parcel. It reads the object header to find where the
 * object ends, then reads fields one at a time, dispatching on the id in each field header. Field
 * 1 is the status code, 2 the message, 3 the PendingIntent and 1000 the version code. Fields that
 * are absent keep 0 or null, and unknown ids are skipped.
 */
package unnamed;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Status;

public final class StatusCreator implements Parcelable.Creator {
    public StatusCreator()
    {
    }

    @Override
    public final Object createFromParcel(Parcel parcel)
    {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        PendingIntent pendingIntent = null;
        String message = null;
        int statusCode = 0;
        int versionCode = 0;
        do
        {
            // Stops at the end offset from the object header, not at the end of the parcel, so
            // data after this object is left unread.
            if(parcel.dataPosition() >= end)
                break;
            int header = parcel.readInt();
            // the low 16 bits of the header hold the field id
            switch(0xffff & header)
            {
                case 2:
                    message = SafeParcelReader.createString(parcel, header);
                    break;

                case 3:
                    pendingIntent = SafeParcelReader.createParcelable(parcel, header, PendingIntent.CREATOR);
                    break;

                case 1000: 
                    versionCode = SafeParcelReader.readInt(parcel, header);
                    break;

                case 1:
                    statusCode = SafeParcelReader.readInt(parcel, header);
                    break;

                default:
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        } while(true);
        // Checks that reading stopped exactly at the object's end offset before the Status is
        // built.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new Status(versionCode, statusCode, message, pendingIntent);
    }

    @Override
    public final Object[] newArray(int size)
    {
        return new Status[size];
    }
}
