package com.altarel.mobile.android.rbtplus.ui;

import android.os.Parcel;
import android.os.Parcelable;

import unnamed.PayloadCodec;
import unnamed.PayloadMessages;
import unnamed.RbtModels;

/**
 * Model object to represent party to contact for call.
 */
public class CallParty extends ContactHelper.Contact {

    /** Categories for contacts. */
    public static final class Category {
        public static final int BY_NAME = 1;
        public static final int BY_NUMBER = 2;

        /**
         * The stored category values in parcel order. A category travels as its index here, so
         * BY_NAME is written as 0 and BY_NUMBER as 1.
         */
        private static final int[] VALUES =
            new int[] { BY_NAME, BY_NUMBER };

        public static int[] values() {
            // Returns a copy so callers cannot alter the shared table that the parcel reader
            // indexes into.
            return VALUES.clone();
        }

        protected Category() {}
    }

    /** Contact priority. */
    public final int priority;
    /** Contact category. */
    public final int category;

    /** Main party payload. */
    public PayloadMessages.Payload mainPayload;
    /** Secondary party payload. */
    public PayloadMessages.Payload secondaryPayload;
    /** Secondary party mode. */
    public RbtModels.Selection.Mode mode;

    /**
     * Creates a call-party by callee name.
     *
     * @param displayName Display name.
     * @return Call-party object.
     */
    public static CallParty ofNamed(final String displayName, final String uniqueId) {
        // A named party always gets priority 0.
        return new CallParty(displayName, uniqueId, 0, Category.BY_NAME);
    }

    /**
     * Creates a call-party by callee number.
     *
     * @param number Number.
     * @param priority Number priority.
     * @return Call-party object.
     */
    public static CallParty ofNumber(final String number, final int priority) {
        return new CallParty("", number, priority, Category.BY_NUMBER);
    }

    /**
     * Private ctor.
     *
     * @param displayName Display name.
     * @param number Number.
     * @param priority Contact priority.
     */
    private CallParty(final String displayName, final String number, final int priority, final int category) {
        super(number, displayName);
        this.priority = priority;
        this.category = category;
    }

    /** Parcelable support */

    public static final Parcelable.Creator<CallParty> CREATOR = new Parcelable.Creator() {
        @Override
        public CallParty createFromParcel(final Parcel source) {
            return new CallParty(source);
        }

        @Override
        public CallParty[] newArray(final int size) {
            return new CallParty[size];
        }
    };

    /**
     * Private ctor.
     *
     * @param src Source Parcel.
     */
    private CallParty(final Parcel src) {
        super(src);

        // Fields are read in exactly the order writeToParcel writes them, after the Contact fields
        // that super has read.
        priority = src.readInt();
        // Turns the stored index back into a category. A written byte of 1 yields BY_NUMBER (2),
        // and a byte outside 0..1 throws ArrayIndexOutOfBoundsException.
        category = Category.values()[src.readByte()];
        byte[] raw;
        final int mainLength = src.readInt();
        // A length of 0 means no main payload was written, so mainPayload stays null.
        if (mainLength > 0) {
            raw = new byte[mainLength];
            src.readByteArray(raw);
            mainPayload = PayloadCodec.decode(raw);
        }
        final int secondaryLength = src.readInt();
        if (secondaryLength > 0) {
            raw = new byte[secondaryLength];
            src.readByteArray(raw);
            secondaryPayload = PayloadCodec.decode(raw);
            // The mode is on the wire only when a secondary payload is, so it is read inside this
            // branch.
            mode = RbtModels.Selection.Mode.fromValue(src.readInt());
        }
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        super.writeToParcel(dest, flags);

        dest.writeInt(priority);
        // Written as a zero-based index into Category.values(). This subtraction and the order of
        // that table must stay in step.
        dest.writeByte((byte) (category - 1));

        if (mainPayload == null) {
            dest.writeInt(0);
        }
        else {
            final byte[] raw = mainPayload.toByteArray();
            // The explicit length lets the reader size its buffer. Parcel.readByteArray then
            // requires the stored array to have that same length.
            dest.writeInt(raw.length);
            dest.writeByteArray(raw);
        }

        // The secondary payload and mode are written together or not at all. If either is null,
        // both are dropped and the reader sees length 0.
        if (secondaryPayload == null || mode == null) {
            dest.writeInt(0);
        }
        else {
            final byte[] raw = secondaryPayload.toByteArray();
            dest.writeInt(raw.length);
            dest.writeByteArray(raw);
            dest.writeInt(mode.value);
        }
    }
}
