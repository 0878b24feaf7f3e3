/*
 * Rebuilds a FeatureBundleParcel from a parcel in the Play services safe-parcel layout.
 * validateObjectHeader returns the position where the object ends. The loop reads one field header
 * and its value per turn until that position. ensureAtEnd then checks that reading stopped exactly
 * there. Field 1 is read as a Bundle and field 2 as an array of Feature through Feature.CREATOR.
 */
package unnamed;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public final class FeatureBundleParcelCreator implements Parcelable.Creator {
    /**
     * Called when a FeatureBundleParcel arrives over IPC.
     */
    @Override
    public final Object createFromParcel(final Parcel parcel) {
        // The low 16 bits of each header int are the field id. Fields may come in any order, and a
        // repeated id overwrites the earlier value.
        int end = SafeParcelReader.validateObjectHeader(parcel);
        Bundle bu = null;
        Feature[] array = null;
        while (parcel.dataPosition() < end) {
            final int n = parcel.readInt();
            switch (n & 0xffff) {
                default: {
                    // Unknown ids are skipped rather than rejected, so a parcel carrying extra
                    // fields still reads.
                    SafeParcelReader.skipUnknownField(parcel, n);
                    // Each case hands the whole header n to the reader, which takes the field's
                    // size from it, and continue goes on to the next header.
                    continue;
                }
                case 1: {
                    bu = SafeParcelReader.createBundle(parcel, n);
                    continue;
                }
                case 2: {
                    array = SafeParcelReader.createTypedArray(parcel, n, Feature.CREATOR);
                    continue;
                }
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, end);
        // A field absent from the parcel stays null here.
        return new FeatureBundleParcel(bu, array);
    }

    @Override
    public final Object[] newArray(final int n) {
        // The typed array is created so the Parcelable framework can hold several of these
        // objects.
        return new FeatureBundleParcel[n];
    }
}
