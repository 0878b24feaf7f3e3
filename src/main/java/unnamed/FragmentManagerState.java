/*
 * Parcelable holder for a list of FragmentState, a string list, an array of BackStackState, a
 * count and an optional name. CREATOR rebuilds an instance by handing the Parcel to the reading
 * constructor, which must consume the fields exactly as writeToParcel produced them.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

@SuppressLint("BanParcelableUsage")
public final class FragmentManagerState implements Parcelable {

    /**
     * May be null: Parcel writes a null typed list or array as a null marker, and the matching
     * create call returns null again.
     */
    public ArrayList<FragmentState> items;
    public ArrayList<String> tags;
    public BackStackState[] parts;
    public int count;
    /**
     * Stays null unless set; writeString and readString round-trip null.
     */
    public String name = null;

    public FragmentManagerState() {
    }

    @Override
    public int describeContents() {
        // Zero means the parcel carries no file descriptors.
        return 0;
    }

    /**
     * Field order here must match the read order in the Parcel constructor. A mismatch shifts
     * every later field.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(items);
        dest.writeStringList(tags);
        // flags is passed on to each element's own writeToParcel.
        dest.writeTypedArray(parts, flags);
        dest.writeInt(count);
        dest.writeString(name);
    }

    public FragmentManagerState(Parcel in) {
        // Reads in the same order writeToParcel wrote. A null name reads back as null.
        items = in.createTypedArrayList(FragmentState.CREATOR);
        tags = in.createStringArrayList();
        parts = in.createTypedArray(BackStackState.CREATOR);
        count = in.readInt();
        name = in.readString();
    }

    public static final Parcelable.Creator<FragmentManagerState> CREATOR = new Parcelable.Creator<FragmentManagerState>() {
        public FragmentManagerState createFromParcel(Parcel in) {
            // Parcel's typed-list and typed-array readers use CREATOR like this too when this
            // class is nested inside another parcel.
            return new FragmentManagerState(in);
        }

        public FragmentManagerState[] newArray(int size) {
            return new FragmentManagerState[size];
        }
    };
}
