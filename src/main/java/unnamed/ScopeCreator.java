package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Scope;

public final class ScopeCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        // Each field header keeps its field id in the low 16 bits. Field 1 is the version and
        // field 2 the scope URI. Unknown ids are skipped. validateHeader checks that reading
        // stopped exactly at the end.
        int end = UiUtils.readHeader(parcel);
        String scopeUri = null;
        int version = 0;
        while (parcel.dataPosition() < end) {
            int header = parcel.readInt();
            switch (0xFFFF & header) {
                case 1:
                    version = UiUtils.readInt(parcel, header);
                    break;
                case 2:
                    scopeUri = UiUtils.readString(parcel, header);
                    break;
                default:
                    UiUtils.skipUnknownField(parcel, header);
                    break;
            }
        }
        UiUtils.validateHeader(parcel, end);
        return new Scope(version, scopeUri);
    }

    @Override
    public final Object[] newArray(int size) {
        return new Scope[size];
    }
}
