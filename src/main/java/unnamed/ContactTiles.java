/*
 * Static helpers and a Parcelable contact type for phone contacts. normalizeMsisdn hands the
 * number to ContactHelper, lookupContactId asks the platform contacts provider which contact has a
 * given number, and ContactInfo extends ContactHelper.Contact with an optional photo URI.
 * ContactInfo writes that URI after the parent's fields and reads it back in the same order, so
 * the two parcel methods must stay in step.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.altarel.mobile.android.rbtplus.ui.ContactHelper;

/**
 * Contacts as the caller tiles, pickers and settings screens use them: a phone number (normalised
 * to the international form the server uses) with the name to show, and lookups in the device's
 * address book.
 */
public final class ContactTiles {
    private ContactTiles() {
    }

    /**
     * Digits with the country code in front, as the server keys callers (see
     * {@link ContactHelper#normalizeNumber}); null when the number cannot be used.
     */
    public static String normalizeMsisdn(String number) {
        return ContactHelper.normalizeNumber(number);
    }

    /** The address-book contact id of a phone number, or null when no contact has it. */
    public static Long lookupContactId(Context context, String number) {
        // A null context or an empty number returns null without querying the provider.
        if (context == null || TextUtils.isEmpty(number)) {
            return null;
        }
        ContentResolver resolver = context.getContentResolver();
        // The number is URI-encoded because it becomes a path segment of the filter URI;
        // characters such as + or # would otherwise change the path.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        Cursor cursor = null;
        try {
            cursor = resolver.query(uri, new String[] {ContactsContract.PhoneLookup._ID}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                // Only the first matching row is used when several contacts share the number.
                return cursor.getLong(0);
            }
        } catch (RuntimeException e) {
            // No contacts provider or no permission: the number is simply not found.
            Logger.logException(e);
        } finally {
            // The cursor is closed on every path, the early return above included.
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * A contact: the number (msisdn, normalised) and the name to show (never empty: the number
     * when there is no name). Travels in intents and bundles as a Parcelable.
     */
    public static class ContactInfo extends ContactHelper.Contact {
        /** A known photo URI of the contact, or null. */
        public final String uriString;

        public ContactInfo(String number, String displayName) {
            this(number, displayName, null);
        }

        public ContactInfo(String number, String displayName, String photoUri) {
            super(number, displayName);
            // An empty photo URI is stored as null, so readers only need a null check.
            this.uriString = TextUtils.isEmpty(photoUri) ? null : photoUri;
        }

        /** The caller of a setting as a contact. */
        public ContactInfo(CallerSettings.Caller caller) {
            // An empty caller name falls back to the number, e.g. a caller with number 123 and
            // name "" is shown as 123.
            this(caller.getMsisdn(), TextUtils.isEmpty(caller.getName()) ? caller.getMsisdn() : caller.getName(), caller.getPhotoUri());
        }

        protected ContactInfo(Parcel source) {
            super(source);
            // Reads the photo URI last, matching writeToParcel, which writes it after the parent's
            // fields.
            this.uriString = source.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeString(uriString);
        }

        /**
         * A contact from a number and a raw address-book name: the name is cleaned (angle brackets
         * dropped, length capped) and falls back to the number.
         */
        public static ContactInfo from(String number, String displayName) {
            ContactHelper.Contact contact = ContactHelper.Contact.create(number, displayName);
            // Only the cleaned number and name are kept, so the result has no photo URI.
            return new ContactInfo(contact.number, contact.displayName);
        }

        public static final Creator<ContactInfo> CREATOR = new Creator<ContactInfo>() {
            @Override
            public ContactInfo createFromParcel(Parcel source) {
                return new ContactInfo(source);
            }

            @Override
            public ContactInfo[] newArray(int size) {
                return new ContactInfo[size];
            }
        };
    }
}
