/*
 * An AsyncTaskLoader that builds up to maxCount contacts on a background thread, first from the
 * call log and then from the phone numbers in the address book. Both sources share one set of
 * normalised numbers, so each person appears once. The list is cached in result: onStartLoading
 * redelivers it at once and reloads only when there is none or the content changed, deliverResult
 * stores every result even while stopped, and onReset drops it. A source is skipped without its
 * permission, and a query failure is logged and ends that source early while keeping what was
 * already added.
 */
package unnamed;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;
import androidx.loader.content.AsyncTaskLoader;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Loads the people shown as caller tiles (home screen, direct assign): the most recent callers
 * from the call log (incoming and missed calls, newest first, each number once), topped up with
 * the starred and most contacted address-book entries, up to the requested count. Names come from
 * the address book when it may be read. Without the permissions the list is empty.
 */
public class ContactsLoader extends AsyncTaskLoader<List<ContactTiles.ContactInfo>> {
    /**
     * Upper bound on the list size; zero or less gives an empty list without any query.
     */
    public final int maxCount;
    /**
     * The last loaded list, kept between starts so a returning screen gets it without a reload.
     */
    public List<ContactTiles.ContactInfo> result;

    public ContactsLoader(Context context, int maxCount) {
        super(context);
        this.maxCount = maxCount;
    }

    @Override
    protected void onStartLoading() {
        if (result != null) {
            deliverResult(result);
        }
        // A cached list is delivered first and then, if the content changed, replaced by a fresh
        // load.
        if (result == null || takeContentChanged()) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        result = null;
    }

    @Override
    public void deliverResult(List<ContactTiles.ContactInfo> data) {
        result = data;
        // Stored even when not started, so the next onStartLoading delivers it.
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    public List<ContactTiles.ContactInfo> loadInBackground() {
        final List<ContactTiles.ContactInfo> contacts = new ArrayList<>();
        if (maxCount <= 0) {
            return contacts;
        }
        final Context context = getContext();
        final ContentResolver resolver = context.getContentResolver();
        // READ_CONTACTS decides both the name lookup for call-log rows and whether the address
        // book is read at all.
        final boolean canReadContacts = granted(context, Manifest.permission.READ_CONTACTS);
        // Shared by both sources: a number already taken from the call log is skipped in the
        // address book.
        final Set<String> seen = new HashSet<>();

        if (granted(context, Manifest.permission.READ_CALL_LOG)) {
            addRecentCallers(resolver, canReadContacts, seen, contacts);
        }
        // The address book is queried only when the call log left room; e.g. with maxCount 8 and 5
        // distinct callers, at most 3 contacts are added.
        if (canReadContacts && contacts.size() < maxCount) {
            addFrequentContacts(resolver, seen, contacts);
        }
        return contacts;
    }

    private void addRecentCallers(ContentResolver resolver, boolean canReadContacts, Set<String> seen, List<ContactTiles.ContactInfo> contacts) {
        final String[] projection = {CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME};
        // Only incoming and missed calls are selected; outgoing and other call types are left out.
        final String selection = CallLog.Calls.TYPE + " IN (" + CallLog.Calls.INCOMING_TYPE + "," + CallLog.Calls.MISSED_TYPE + ")";
        try (Cursor cursor = resolver.query(CallLog.Calls.CONTENT_URI, projection, selection, null, CallLog.Calls.DATE + " DESC")) {
            if (cursor == null) {
                return;
            }
            // Repeated calls from one number use up loop rounds but no slots, and once the list is
            // full older calls are not read.
            while (cursor.moveToNext() && contacts.size() < maxCount) {
                final String number = cursor.getString(0);
                String name = cursor.getString(1);
                // The name cached in the call log is used when present; the address book is asked
                // only when it is empty and may be read.
                if (TextUtils.isEmpty(name) && canReadContacts) {
                    name = lookupName(resolver, number);
                }
                add(number, name, seen, contacts);
            }
        } catch (RuntimeException e) {
            Logger.logException(e);
        }
    }

    private void addFrequentContacts(ContentResolver resolver, Set<String> seen, List<ContactTiles.ContactInfo> contacts) {
        final String[] projection = {ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME};
        // Starred contacts come first and the rest follow alphabetically by display name; a
        // contact with several numbers gives one row per number, each added on its own.
        final String order = ContactsContract.CommonDataKinds.Phone.STARRED + " DESC, "
                + ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC";
        try (Cursor cursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, null, null, order)) {
            if (cursor == null) {
                return;
            }
            while (cursor.moveToNext() && contacts.size() < maxCount) {
                add(cursor.getString(0), cursor.getString(1), seen, contacts);
            }
        } catch (RuntimeException e) {
            Logger.logException(e);
        }
    }

    /** Adds the number once (numbers compared normalised); unknown or hidden numbers are skipped. */
    private static void add(String number, String name, Set<String> seen, List<ContactTiles.ContactInfo> contacts) {
        if (TextUtils.isEmpty(number)) {
            return;
        }
        final String normalized = ContactTiles.normalizeMsisdn(number);
        // seen.add returns false for a number already present, so the same person written in two
        // formats is added once when both normalise alike.
        if (TextUtils.isEmpty(normalized) || !seen.add(normalized)) {
            return;
        }
        // The stored number is the normalised form, not the raw one from the cursor.
        contacts.add(ContactTiles.ContactInfo.from(normalized, name));
    }

    private static String lookupName(ContentResolver resolver, String number) {
        if (TextUtils.isEmpty(number)) {
            return null;
        }
        final Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        try (Cursor cursor = resolver.query(uri, new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null)) {
            // A failed lookup gives null, so that row just has no name instead of ending the
            // call-log loop.
            return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static boolean granted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
