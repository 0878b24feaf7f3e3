/*
 * Parcelable holding a Bundle and an array of ApiFeature, written in the SafeParcel layout as
 * fields 1 and 2 inside one object header; CREATOR reads it back.
 */
package unnamed;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public final class FeatureBundleParcel
        extends SafeParcelableBase {

    public static final Parcelable.Creator<FeatureBundleParcel> CREATOR = new FeatureBundleParcelCreator();
    public Bundle extras;
    public ApiFeature[] features;

    public FeatureBundleParcel(Bundle extras, ApiFeature[] features) {
        this.extras = extras;
        this.features = features;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // The returned header position lets finishObjectHeader() complete the header once both
        // fields are written.
        int headerPosition = SafeParcelUtil.beginObjectHeader(parcel);
        SafeParcelUtil.writeBundle(parcel, 1, extras, false);
        SafeParcelUtil.writeTypedArray(parcel, 2, features, flags, false);
        SafeParcelUtil.finishObjectHeader(parcel, headerPosition);
    }

    public FeatureBundleParcel() {}
}
