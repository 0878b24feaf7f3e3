/*
 * Groups static helpers for phone numbers and the device owner's name with a Parcelable Contact
 * value type. Numbers pass through normalizeNumber, which applies the country code and trunk
 * prefix from RemoteConfig, and isOwnNumber compares them with the session user's number. Contact
 * identity rests on the number alone. Subclasses that extend Contact read and write their own
 * Parcel fields after the number and display name that Contact handles.
 */
package com.altarel.mobile.android.rbtplus.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Profile;
import android.text.TextUtils;

import unnamed.RemoteConfig;
import unnamed.AppSession;
import unnamed.EqualityHelper;
import unnamed.RbtModels;

public final class ContactHelper {
    public static boolean isOwnNumber(final String number) {
        // The match is exact, so the number must already be in the same form as the stored user
        // number. A null argument throws NullPointerException.
        return number.equals(AppSession.getInstance().getUser().phoneNumber);
    }

    /**
     * Returns null for null or empty input, or when a trunk prefix is configured and the number
     * has no plus, no "00" and no trunk. Example, taking a country code of 44 and a trunk of 0:
     * "020 7946" becomes the digits 0207946; the trunk 0 is dropped and 44 prepended, giving
     * 44207946.
     */
    public static String normalizeNumber(final String phoneNumber) {
        String normalized = null;
        if (!TextUtils.isEmpty(phoneNumber)) {
            final String prefix = RemoteConfig.countryCode.getValue();
            final String trunk = RemoteConfig.msisdnDomesticTrunkPrefix.getValue();

            // The plus is detected before non-digits are stripped, because the stripping step
            // removes it.
            final boolean leadingPlus = phoneNumber.trim().startsWith("+");

            // No matter what, only digits mean something.
            normalized = phoneNumber.replaceAll("[^\\d]", "");

            // The branches are tried in order: plus, then "00", then the trunk. With no trunk
            // configured, digits starting with 0 or already starting with the country code are
            // left unchanged.
            if (leadingPlus) {
                // International number, assume well-formed
            } else if (normalized.startsWith("00")) {
                // International number, but using an International call prefix
                normalized = normalized.substring(2);
            } else if (!TextUtils.isEmpty(trunk)) {
                // Using intra-country trunk prefixes
                if (normalized.startsWith(trunk)) {
                    normalized = prefix + normalized.substring(trunk.length());
                } else {
                    normalized = null;
                }
            } else if (!normalized.startsWith("0") && !normalized.startsWith(prefix)) {
                // no intra-country trunk prefixes, so the country code is expected
                normalized = prefix + normalized;
            }
        }
        return normalized;
    }

    public static String getProfileName(final Context context) {
        String name = "";

        final ContentResolver cr = context.getContentResolver();
        // Reads only the display name of the device owner's profile.
        final Cursor c = cr.query(Profile.CONTENT_URI, NAME_PROJECTION, null, null, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {// At most one row resides in the result set
                    name = c.getString(c.getColumnIndex(Profile.DISPLAY_NAME));
                }
            } finally {
                c.close();
            }
        }

        // Need a "default" name
        if (TextUtils.isEmpty(name)) {
            // Fallback when the profile has no name or the query returns no cursor.
            name = "00" + AppSession.getInstance().getUser().phoneNumber;
        }

        return name;
    }

    /** Contact information. */
    public static class Contact implements android.os.Parcelable {
        public final String number;
        public final String displayName;

        /**
         * Strips angle brackets and trims, then cuts the name to the configured maximum and trims
         * again. An empty result falls back to the number. Example with a maximum of 3: " <Bob
         * Smith> " becomes "Bob Smith", then "Bob".
         */
        public static Contact create(final String number, final String displayName) {
            String actualName = (null == displayName) ? "" : displayName.replace("<", "").replace(">",
                    "").trim();

            // cap the length to a max of MAX_CONTACT_NAME_LENGTH
            final int max_len = RemoteConfig.maxLengthOfCallerName.getInt();
            if (actualName.length() > max_len) {
                actualName = actualName.substring(0, max_len).trim();
            }

            return new Contact(number, (TextUtils.isEmpty(actualName) ? number : actualName));
        }

        /**
         * Unlike create, this constructor stores both values unchanged.
         */
        public Contact(final String number, final String displayName) {
            this.number = number;
            this.displayName = displayName;
        }

        public Contact(final RbtModels.ContactEntry fav) {
            this(fav.getNumber(), fav.getName());
        }

        /** Parcelable support */

        public static final Creator<Contact> CREATOR = new Creator() {
            @Override
            public Contact createFromParcel(final Parcel source) {
                return new Contact(source);
            }

            @Override
            public Contact[] newArray(final int size) {
                return new Contact[size];
            }
        };

        /**
         * Protected ctor.
         *
         * @param src Source Parcel.
         */
        protected Contact(final Parcel src) {
            // The read order must match writeToParcel, number then display name.
            number = src.readString();
            displayName = src.readString();
        }

        @Override
        public final int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(final Parcel dest, final int flags) {
            dest.writeString(number);
            dest.writeString(displayName);
        }

        @Override
        public final boolean equals(final Object obj) {
            // Two contacts with the same number but different names are equal. hashCode below uses
            // only the number to stay consistent with this.
            return this == obj || ((obj instanceof Contact) && EqualityHelper.equal(number, ((Contact) obj).number));
        }

        @Override
        public int hashCode() {
            return (null == number) ? 0 : number.hashCode();
        }

        @Override
        public String toString() {
            return "Contact[" + number + ", '" + displayName + "']";
        }
    }

    /**
     * Columns for phone lookups: display name, then number.
     */
    public static final String[] PROJECTION = new String[] {
        Phone.DISPLAY_NAME, Phone.NUMBER, };
    private static final String[] NAME_PROJECTION = { Profile.DISPLAY_NAME };
}
