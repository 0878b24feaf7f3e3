/*
 * Queries the phone rows of the contacts provider in SORT_ORDER and turns each number not seen
 * before into a ContactInfo tile until maxCount tiles exist; the constructor clamps maxCount
 * before handing it to ContactsLoader.
 */
package unnamed;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.altarel.mobile.android.rbtplus.ui.ContactHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Loads the first callers of the address book for the tutorial start page (TutorialHomeFragment):
 * up to maxCount contacts with a phone number, starred contacts first, then by name. A number is
 * listed once, under the first contact that has it. Without the contacts permission, or when the
 * address book cannot be read, the list is empty. Loading and delivery are ContactsLoader's.
 */
public class CallerLoader extends ContactsLoader {
    /**
     * The column order is relied on: loadInBackground reads index 0 as the name and index 1 as the
     * number.
     */
    public static final String[] PROJECTION = {
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER
    };
    /**
     * Starred rows (1) sort before unstarred ones (0), and names compare case-insensitively within
     * each group.
     */
    public static final String SORT_ORDER = ContactsContract.CommonDataKinds.Phone.STARRED + " DESC, "
            + ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " COLLATE NOCASE ASC";

    public CallerLoader(Context context, Integer maxCount) {
        // Null or negative counts become 0, e.g. -3 gives 0, which makes loadInBackground return
        // an empty list without querying.
        super(context, maxCount == null ? 0 : Math.max(0, maxCount));
    }

    @Override
    public List<ContactTiles.ContactInfo> loadInBackground() {
        List<ContactTiles.ContactInfo> callers = new ArrayList<>();
        Context context = getContext();
        if (maxCount == 0 || ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {
            return callers;
        }
        Cursor cursor;
        // Provider failures thrown as RuntimeException are logged and give an empty list instead
        // of failing the load.
        try {
            cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    PROJECTION, null, null, SORT_ORDER);
        } catch (RuntimeException e) {
            Logger.logException(e);
            return callers;
        }
        if (cursor == null) {
            return callers;
        }
        Set<String> seen = new HashSet<>();
        try {
            // The count check comes first, so once maxCount tiles exist no further row is read.
            while (callers.size() < maxCount && cursor.moveToNext()) {
                String name = cursor.getString(0);
                String number = cursor.getString(1);
                if (TextUtils.isEmpty(number)) {
                    continue;
                }
                String normalized = ContactHelper.normalizeNumber(number);
                // The dedup key falls back to digits and plus signs only, e.g. "+41 (79) 123"
                // gives "+4179123", so differently formatted copies of one number collide.
                String key = normalized != null ? normalized : number.replaceAll("[^\\d+]", "");
                // add returns false for a key already present; with the sort order, the first
                // starred or alphabetical contact keeps the number.
                if (!seen.add(key)) {
                    continue;
                }
                // The tile keeps the raw number, not the key, and uses the number as its label
                // when the name is empty.
                callers.add(ContactTiles.ContactInfo.from(number, TextUtils.isEmpty(name) ? number : name));
            }
        } finally {
            // Closing in finally releases the cursor even when reading a row throws.
            cursor.close();
        }
        return callers;
    }
}
