/*
 * Checks the call statistics screen, which groups the phone's call log by party for each call
 * type. A content provider registered under CallLog.AUTHORITY takes the place of the call log and
 * answers each query with the test's calls of the requested type, newest first. The test grants
 * READ_CALL_LOG, opens the activity and reads each tab's list adapter, whose rows are maps with
 * "name" and "details" entries.
 */
package com.altarel.mobile.android.rbtplus.ui.activity;

import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CallLog;
import android.widget.ListAdapter;

import androidx.fragment.app.ListFragment;
import androidx.viewpager.widget.ViewPager;

import com.altarel.mobile.android.rbtplus.ui.RbtPlusApplication;
import com.altarel.mobile.android.rbtplus.ui.StandIn;
import com.vodafone.android.app.rbt.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** Incoming and outgoing call statistics from the call log. */
@RunWith(RobolectricTestRunner.class)
public class CallStatisticsActivityTest {

    @Test
    public void tabsCountTheIncomingAndOutgoingCallsPerParty() {
        CallLogProvider log = Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
        // Two incoming calls from one party, one number in international and one in local form,
        // merge into one row: 2 calls and 60 + 30 = 90 seconds, shown as 01:30.
        log.add("+491701111111", "Ann", 60, CallLog.Calls.INCOMING_TYPE);
        log.add("01701111111", null, 30, CallLog.Calls.INCOMING_TYPE);
        log.add("+491702222222", "Bob", 200, CallLog.Calls.INCOMING_TYPE);
        log.add("+491703333333", "Cid", 5, CallLog.Calls.OUTGOING_TYPE);
        // The permission is granted before the activity is built, so the log can be read when the
        // activity starts.
        Shadows.shadowOf(RbtPlusApplication.instance).grantPermissions(Manifest.permission.READ_CALL_LOG);

        CallStatisticsActivity activity = Robolectric.buildActivity(CallStatisticsActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.fragment_container);
        assertEquals(activity.getText(R.string.call_statistics_tab_incoming), pager.getAdapter().getPageTitle(0));
        assertEquals(activity.getText(R.string.call_statistics_tab_outgoing), pager.getAdapter().getPageTitle(1));
        ListAdapter incoming = rows(activity, 0);
        // There are two incoming rows, not three. The party with two calls comes first although
        // the other caller's call lasted 200 seconds, so rows are not ordered by total duration.
        assertEquals(2, incoming.getCount());
        assertEquals("Ann", row(incoming, 0).get("name"));
        assertEquals("01701111111 \u00b7 2 \u00d7 \u00b7 01:30", row(incoming, 0).get("details"));
        assertEquals("Bob", row(incoming, 1).get("name"));

        pager.setCurrentItem(1);
        ListAdapter outgoing = rows(activity, 1);
        assertEquals(1, outgoing.getCount());
        assertEquals("Cid", row(outgoing, 0).get("name"));
    }

    private static ListAdapter rows(CallStatisticsActivity activity, int tab) {
        return StandIn.await(() -> {
            // FragmentPagerAdapter tags its pages "android:switcher:<container id>:<position>",
            // and await retries until the page exists and has an adapter.
            ListFragment f = (ListFragment) activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.fragment_container + ":" + tab);
            return f == null ? null : f.getListAdapter();
        });
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> row(ListAdapter adapter, int i) {
        return (Map<String, String>) adapter.getItem(i);
    }

    /** Stands in for the phone's call log: a content provider holding the test's calls. */
    public static final class CallLogProvider extends android.content.ContentProvider {
        /**
         * Each call is stored as {number, cached name, duration in seconds, type, date}. The date
         * is the insertion index, so later calls count as newer.
         */
        final List<Object[]> calls = new ArrayList<>();

        void add(String number, String name, long seconds, int type) {
            calls.add(new Object[] {number, name, seconds, type, (long) calls.size()});
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            List<String> columns = List.of(CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME, CallLog.Calls.DURATION, CallLog.Calls.TYPE, CallLog.Calls.DATE);
            MatrixCursor cursor = new MatrixCursor(projection);
            // Iterating backwards returns the newest call first.
            for (int i = calls.size() - 1; i >= 0; i--) {
                Object[] call = calls.get(i);
                // The query takes args[0] to be the wanted call type and skips rows of any other
                // type, so the selection arguments must start with the type.
                if (!call[3].toString().equals(args[0])) continue;
                Object[] row = new Object[projection.length];
                // Each projected column is looked up in the fixed column list, so every requested
                // column must be one of those five.
                for (int c = 0; c < row.length; c++) row[c] = call[columns.indexOf(projection[c])];
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
