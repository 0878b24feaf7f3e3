package unnamed;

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
        int end = UiUtils.validateObjectHeader(parcel);
        Bundle bu = null;
        Feature[] array = null;
        while (parcel.dataPosition() < end) {
            final int n = parcel.readInt();
            switch (n & 0xffff) {
                default: {
                    // Unknown ids are skipped rather than rejected, so a parcel carrying extra
                    // fields still reads.
                    UiUtils.skipUnknownField(parcel, n);
                    continue;
                }
                case 1: {
                    bu = UiUtils.createBundle(parcel, n);
                    continue;
                }
                case 2: {
                    array = UiUtils.createTypedArray(parcel, n, Feature.CREATOR);
                    continue;
                }
            }
        }
        UiUtils.ensureAtEnd(parcel, end);
        // A field absent from the parcel stays null here.
        return new FeatureBundleParcel(bu, array);
    }

    @Override
    public final Object[] newArray(final int n) {
        return new FeatureBundleParcel[n];
    }
}
