/*
 * Parcelable value that carries an audio filter type together with two int settings, so it can be
 * passed between Android components.
 */
package com.altarel.mobile.android.rbtplus.ui.activity;

import android.os.Parcel;
import android.os.Parcelable;

import unnamed.AudioFilterType;

public final class AudioFilterItem implements Parcelable {
    public final AudioFilterType type;
    public final int value;
    public final int selection;

    public AudioFilterItem(final AudioFilterType type, final int value, final int selection) {
        this.type = type;
        this.value = value;
        this.selection = selection;
    }

    /** Parcelable support */

    public static final Creator<AudioFilterItem> CREATOR = new Creator() {
        @Override
        public AudioFilterItem createFromParcel(final Parcel source) {
            return new AudioFilterItem(source);
        }

        @Override
        public AudioFilterItem[] newArray(final int size) {
            return new AudioFilterItem[size];
        }
    };

    /**
     * Private ctor.
     *
     * @param src Source Parcel.
     */
    private AudioFilterItem(final Parcel src) {
        // The type is restored from the ordinal written in writeToParcel, so AudioFilterType's
        // constant order must be the same on both sides. Fields are read in the same order they
        // are written: type, value, selection.
        type = AudioFilterType.values()[src.readInt()];
        value = src.readInt();
        selection = src.readInt();
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(final Parcel dest, final int flags) {
        dest.writeInt(type.ordinal());
        dest.writeInt(value);
        dest.writeInt(selection);
    }
}
