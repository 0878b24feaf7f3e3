/*
 * Rebuilds an IntPairBundle from a Parcel in SafeParcelable layout. Tagged fields 1 to 3 give the
 * version code, type and bundle, and unknown tags are skipped. Fields that are absent keep 0, 0
 * and null.
 */
package unnamed;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public final class IntPairBundleCreator implements android.os.Parcelable.Creator
{
    @Override
    public final Object createFromParcel(android.os.Parcel in) {
        int versionCode = 0;
        int type = 0;
        Bundle bundle = null;
        
        // The header value is the end offset of this object's data, so the loop reads fields until
        // the position reaches it.
        final int header = SafeParcelReader.readHeader(in);
        final int initialPosition = in.dataPosition();
        int i = initialPosition;
        //decode:
        while (i < header) {
            final int param = in.readInt();
            // The low 16 bits of each field header hold the field id.
            switch (param & 0xFFFF) {
                case 1:
                	versionCode = SafeParcelReader.readInt(in, param);
                	break;
                case 2:
                	type = SafeParcelReader.readInt(in, param);
                	break;
                case 3:
                	bundle = SafeParcelReader.readBundle(in, param);
                	break;
                default:
                	SafeParcelReader.skipUnknownField(in, param);
                	break;
            }
            i = in.dataPosition();
        }
        // Throws if reading did not stop exactly at the end offset.
        SafeParcelReader.validateEnd(in, header);

        //construct:
        final IntPairBundle ret = new IntPairBundle(versionCode, type, bundle);
        return ret;
    }
    
    @Override
    public final Object[] newArray(int size) {
        return new IntPairBundle[size];
    }
}
