/*
 * Carries one filter choice between screens. writeToParcel and the Parcel constructor must stay in
 * step: the effect name as a string, then the title id, then the image id.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One voice-filter tile of the filter screen: the effect, its title and its picture. The chosen tile
 * goes back to the create screen as the "Audio_Filter" extra, so it is Parcelable; the effect
 * travels by its enum name.
 */
public class FlipItemData implements Parcelable {
    public final VoiceEffect effect;
    /** Title of the filter (shown on the tile's back and the create screen, sent to tracking). */
    public final int titleResId;
    /** Picture of the filter, shown on the tile's front and as the create screen's filter icon. */
    public final int imageResId;

    public FlipItemData(VoiceEffect effect, int titleResId, int imageResId) {
        this.effect = effect;
        this.titleResId = titleResId;
        this.imageResId = imageResId;
    }

    protected FlipItemData(Parcel in) {
        // Java evaluates arguments left to right, so the three reads happen in the same order as
        // the writes. A name with no matching constant makes valueOf throw
        // IllegalArgumentException.
        this(VoiceEffect.valueOf(in.readString()), in.readInt(), in.readInt());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writing the enum by name means renaming a VoiceEffect constant breaks reading a parcel
        // written under the old name. A null effect throws here.
        dest.writeString(effect.name());
        dest.writeInt(titleResId);
        dest.writeInt(imageResId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The Parcelable framework looks up this static field by the name CREATOR to rebuild tiles.
     */
    public static final Creator<FlipItemData> CREATOR = new Creator<FlipItemData>() {
        @Override
        public FlipItemData createFromParcel(Parcel in) {
            return new FlipItemData(in);
        }

        @Override
        public FlipItemData[] newArray(int size) {
            return new FlipItemData[size];
        }
    };
}
