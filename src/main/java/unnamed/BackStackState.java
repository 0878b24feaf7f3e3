/*
 * Turns a committed back-stack record into a flat, parcelable snapshot and rebuilds one from a
 * Parcel. For each op, the record constructor packs five ints into opCodes (command, enter, exit,
 * pop-enter and pop-exit animation). It puts the fragment's who string in fragmentWhos and the old
 * and new lifecycle state ordinals in two parallel arrays. Parcel data carries no field names, so
 * writeToParcel and the Parcel constructor must handle the fields in exactly the same order.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

@SuppressLint("BanParcelableUsage")
public final class BackStackState implements Parcelable {
    public final int[] opCodes;
    public final ArrayList<String> fragmentWhos;
    public final int[] oldLifecycleStates;
    public final int[] newLifecycleStates;
    public final int transition;
    public final String name;
    public final int index;
    public final int titleResId;
    public final CharSequence title;
    public final int shortTitleResId;
    public final CharSequence shortTitle;
    public final ArrayList<String> sharedSourceNames;
    public final ArrayList<String> sharedTargetNames;
    public final boolean reorderingAllowed;

    public BackStackState(BackStackRecord backStackRecord) {
        int numOps = backStackRecord.ops.size();
        // The array gets five slots per op, so a record with 3 ops yields 15 ints. It is allocated
        // before the committed check, and an uncommitted record still throws.
        opCodes = new int[numOps * 5];
        if (!backStackRecord.committed) {
            throw new IllegalStateException("Not on back stack");
        }
        fragmentWhos = new ArrayList<>(numOps);
        oldLifecycleStates = new int[numOps];
        newLifecycleStates = new int[numOps];
        int pos = 0;
        for (int opNum = 0; opNum < numOps; opNum++) {
            FragmentManagerCompat.BackStackOp op = backStackRecord.ops.get(opNum);
            opCodes[pos++] = op.cmd;
            Fragment fragment = op.fragment;
            // An op without a fragment adds null rather than being skipped, so entry i of
            // fragmentWhos always matches op i.
            fragmentWhos.add(fragment != null ? fragment.mWho : null);
            opCodes[pos++] = op.enterAnim;
            opCodes[pos++] = op.exitAnim;
            opCodes[pos++] = op.popEnterAnim;
            opCodes[pos++] = op.popExitAnim;
            // Only enum ordinals are stored, so the saved numbers depend on the declaration order
            // of the lifecycle state enum.
            oldLifecycleStates[opNum] = op.oldState.ordinal();
            newLifecycleStates[opNum] = op.newState.ordinal();
        }
        transition = backStackRecord.transition;
        name = backStackRecord.name;
        index = backStackRecord.index;
        titleResId = backStackRecord.titleResId;
        title = backStackRecord.title;
        shortTitleResId = backStackRecord.shortTitleResId;
        shortTitle = backStackRecord.shortTitle;
        // The shared-element name lists are assigned by reference, so this snapshot holds the
        // record's own list objects.
        sharedSourceNames = backStackRecord.sharedSourceNames;
        sharedTargetNames = backStackRecord.sharedTargetNames;
        reorderingAllowed = backStackRecord.reorderingAllowed;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeIntArray(opCodes);
        dest.writeStringList(fragmentWhos);
        dest.writeIntArray(oldLifecycleStates);
        dest.writeIntArray(newLifecycleStates);
        dest.writeInt(transition);
        dest.writeString(name);
        dest.writeInt(index);
        dest.writeInt(titleResId);
        // TextUtils.writeToParcel stores a CharSequence that may carry spans; it pairs with
        // CHAR_SEQUENCE_CREATOR in the Parcel constructor.
        TextUtils.writeToParcel(title, dest, 0);
        dest.writeInt(shortTitleResId);
        TextUtils.writeToParcel(shortTitle, dest, 0);
        dest.writeStringList(sharedSourceNames);
        dest.writeStringList(sharedTargetNames);
        // The boolean travels as 1 or 0 and is read back as true for any nonzero int.
        dest.writeInt(reorderingAllowed ? 1 : 0);
    }

    public static final Creator<BackStackState> CREATOR = new Creator() {
        @Override
        public Object createFromParcel(Parcel source) {
            return new BackStackState(source);
        }

        @Override
        public Object[] newArray(int size) {
            return new BackStackState[size];
        }
    };

    /**
     * Each read here must mirror the write at the same position in writeToParcel, or every later
     * field shifts.
     */
    public BackStackState(Parcel in) {
        opCodes = in.createIntArray();
        fragmentWhos = in.createStringArrayList();
        oldLifecycleStates = in.createIntArray();
        newLifecycleStates = in.createIntArray();
        transition = in.readInt();
        name = in.readString();
        index = in.readInt();
        titleResId = in.readInt();
        title = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(in);
        shortTitleResId = in.readInt();
        shortTitle = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(in);
        sharedSourceNames = in.createStringArrayList();
        sharedTargetNames = in.createStringArrayList();
        reorderingAllowed = in.readInt() != 0;
    }
}
