/*
 * Builds Scope objects back from a SafeParcel-formatted Parcel and supplies typed Scope arrays
 * through newArray. createFromParcel reads the header to find where the object ends, then reads
 * fields by id until that position: id 1 is the int version, id 2 is the scope URI string, and
 * other ids are skipped.
 */
package unnamed;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Scope;

public final class ScopeCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.readHeader(parcel);
        String scopeUri = null;
        int version = 0;
        while (parcel.dataPosition() < end) {
            int header = parcel.readInt();
            // The field id sits in the low 16 bits of each field header; a field that never
            // appears keeps its default, 0 for the version and null for the URI.
            switch (0xFFFF & header) {
                case 1:
                    version = SafeParcelReader.readInt(parcel, header);
                    break;
                case 2:
                    scopeUri = SafeParcelReader.readString(parcel, header);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        SafeParcelReader.validateHeader(parcel, end);
        return new Scope(version, scopeUri);
    }

    @Override
    public final Object[] newArray(int size) {
        return new Scope[size];
    }
}
