/*
 * Builds per-number call statistics from the call log for one call direction and lists them.
 * onResume checks the permission and either starts load or asks for the permission. load runs
 * queryStatistics on a worker thread and posts show to the UI thread, which fills a SimpleAdapter.
 * The statistics field marks a finished load and loader marks one in progress, so each fragment
 * instance reads the log once.
 */
package unnamed;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.CallLog;
import android.text.TextUtils;
import android.text.format.DateUtils;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.ListFragment;

import android.widget.SimpleAdapter;

import com.altarel.mobile.android.rbtplus.ui.ContactHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One tab of the call statistics screen: the parties of the incoming or the outgoing calls in the
 * device's call log, most frequent first, each with its number of calls and their total length.
 * The call log is read off the main thread; without the READ_CALL_LOG permission the fragment asks
 * for it and shows the list once it is granted.
 */
public class CallStatisticsFragment extends ListFragment {
    public static final String ARG_INCOMING = "incoming";
    /**
     * Matched in onRequestPermissionsResult; any other request code is ignored.
     */
    public static final int REQUEST_CALL_LOG_PERMISSION = 153;

    /** Calls of one party. */
    public static final class PartyStatistics {
        public final String number;
        public String name;
        public int calls;
        public long durationSeconds;

        public PartyStatistics(String number) {
            this.number = number;
        }
    }

    public boolean incoming;
    public List<PartyStatistics> statistics;
    public Thread loader;

    public static CallStatisticsFragment newInstance(boolean incoming) {
        final CallStatisticsFragment fragment = new CallStatisticsFragment();
        final Bundle args = new Bundle();
        args.putBoolean(ARG_INCOMING, incoming);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments at all this gives false (outgoing), while arguments that lack the key
        // give true (incoming).
        incoming = getArguments() != null && getArguments().getBoolean(ARG_INCOMING, true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Once loaded, later resumes keep the list instead of reading the log again.
        if (statistics != null) {
            return;
        }
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.READ_CALL_LOG)
                == PackageManager.PERMISSION_GRANTED) {
            load();
        } else {
            // The fragment's own requestPermissions sends the result to onRequestPermissionsResult
            // below.
            requestPermissions(new String[]{Manifest.permission.READ_CALL_LOG}, REQUEST_CALL_LOG_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the first result is checked. A grant that arrives while the fragment is not resumed
        // does nothing here; the next onResume loads instead, since statistics is still null.
        if (requestCode == REQUEST_CALL_LOG_PERMISSION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED && isResumed()) {
            load();
        }
    }

    /**
     * Reads the call log in the background and shows the result when it is ready.
     */
    public final void load() {
        // Only one load runs at a time; show clears loader.
        if (loader != null) {
            return;
        }
        // The worker uses the application context and the call type fixed here, not the fragment's
        // fields.
        final Context context = requireContext().getApplicationContext();
        final int type = incoming ? CallLog.Calls.INCOMING_TYPE : CallLog.Calls.OUTGOING_TYPE;
        loader = new Thread(() -> {
            List<PartyStatistics> result;
            try {
                result = queryStatistics(context, type);
            } catch (RuntimeException e) {
                Logger.logException(e);
                result = Collections.emptyList();
            }
            final List<PartyStatistics> loaded = result;
            // Without an activity the result is dropped.
            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> show(loaded));
            }
        }, "call-statistics");
        loader.start();
    }

    /**
     * Counts the calls of the given type per party (numbers are compared in normalized form) and
     * sorts the parties by number of calls, then by total length.
     */
    public static List<PartyStatistics> queryStatistics(Context context, int type) {
        // The query returns the newest calls first and the map keeps insertion order, so parties
        // start out ordered by their latest call. Collections.sort is stable, so this order
        // decides ties.
        final Map<String, PartyStatistics> byNumber = new LinkedHashMap<>();
        final String[] projection = {CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME, CallLog.Calls.DURATION};
        final Cursor cursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI, projection,
                CallLog.Calls.TYPE + " = ?", new String[]{String.valueOf(type)}, CallLog.Calls.DATE + " DESC");
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    final String number = cursor.getString(0);
                    if (TextUtils.isEmpty(number)) {
                        continue;
                    }
                    // Numbers with the same normalized form count as one party, which keeps the
                    // spelling from its newest call. When normalization gives null, the raw number
                    // is the key.
                    String key = ContactHelper.normalizeNumber(number);
                    if (key == null) {
                        key = number;
                    }
                    PartyStatistics party = byNumber.get(key);
                    if (party == null) {
                        party = new PartyStatistics(number);
                        byNumber.put(key, party);
                    }
                    // The name comes from the party's newest call that has a cached name.
                    if (party.name == null) {
                        final String cachedName = cursor.getString(1);
                        if (!TextUtils.isEmpty(cachedName)) {
                            party.name = cachedName;
                        }
                    }
                    party.calls++;
                    // The DURATION column is in seconds.
                    party.durationSeconds += cursor.getLong(2);
                }
            } finally {
                cursor.close();
            }
        }
        final List<PartyStatistics> result = new ArrayList<>(byNumber.values());
        // Example: a with 5 calls and 300 s, b with 5 calls and 120 s, and c with 7 calls are
        // sorted c, a, b.
        Collections.sort(result, (a, b) -> a.calls != b.calls ? Integer.compare(b.calls, a.calls)
                : Long.compare(b.durationSeconds, a.durationSeconds));
        return result;
    }

    /**
     * Shows one row per party: the contact name (or the number) and "number · calls × length".
     */
    public final void show(List<PartyStatistics> loaded) {
        // Cleared even when the fragment is detached, so a later load can start.
        loader = null;
        if (!isAdded()) {
            return;
        }
        statistics = loaded;
        final List<Map<String, String>> rows = new ArrayList<>(loaded.size());
        for (PartyStatistics party : loaded) {
            final Map<String, String> row = new HashMap<>();
            row.put("name", ContactHelper.Contact.create(party.number, party.name).displayName);
            // formatElapsedTime writes 125 seconds as 02:05.
            row.put("details", party.number + " \u00b7 " + party.calls + " \u00d7 \u00b7 "
                    + DateUtils.formatElapsedTime(party.durationSeconds));
            rows.add(row);
        }
        // The name goes to text1 and the details line to text2 of the platform's two-line row.
        setListAdapter(new SimpleAdapter(requireContext(), rows, android.R.layout.simple_list_item_2,
                new String[]{"name", "details"}, new int[]{android.R.id.text1, android.R.id.text2}));
    }
}
