/*
 * In-memory tracker. Each accepted page or event becomes a Record in a bounded synchronized list,
 * is logged at debug level, and is pushed to every listener. The opt-out flag is read again from
 * the default SharedPreferences on every record, so a change takes effect on the next call. Opting
 * out also empties the kept records. The constructor keeps the application context when there is
 * one, so the tracker does not hold on to an activity.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The tracker the Application installs. It keeps the latest tracked pages and events in memory
 * (with their time), logs them, and hands them to the registered listeners. The
 * user's opt-out is stored in the default preferences under "analytics.userOptedOut"; while opted
 * out nothing is recorded.
 */
public class AnalyticsTrackerImpl extends AnalyticsTracker {
    public static final String PREF_USER_OPTED_OUT = "analytics.userOptedOut";
    private static final String TAG = "RbtPlusTracker";
    /**
     * Once the list holds this many records, each new record drops the oldest one.
     */
    private static final int MAX_RECORDS = 500;

    /** One tracked page view or event. */
    public static final class Record {
        public final String kind;
        public final String name;
        public final Map<String, Object> params;
        /**
         * Wall-clock milliseconds at the moment the record was made.
         */
        public final long time;

        Record(String kind, String name, Map<String, Object> params, long time) {
            this.kind = kind;
            this.name = name;
            // record hands this same map to the listeners, so a listener that changes it also
            // changes the stored record.
            this.params = params;
            this.time = time;
        }

        @Override
        public String toString() {
            return kind + ":" + name + (params == null ? "" : " " + params);
        }
    }

    public final Context context;
    /**
     * The list is synchronized, but iteration and compound steps must still lock on it, as record
     * and getRecords do.
     */
    public final List<Record> records = Collections.synchronizedList(new ArrayList<Record>());
    /**
     * Copy-on-write, so listeners can be added or removed while record is iterating over them.
     */
    public final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();
    public boolean trackingPopupRequired;
    public String pageId;

    public AnalyticsTrackerImpl(Context context) {
        // Falls back to the given context when it has no application context. A null context gives
        // a tracker that never finds preferences, so it never counts as opted out.
        this.context = context == null ? null : context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    @Override
    public Context getContext() {
        return context;
    }

    private SharedPreferences prefs() {
        return context == null ? null : PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    public boolean isUserOptedOut() {
        SharedPreferences prefs = prefs();
        return prefs != null && prefs.getBoolean(PREF_USER_OPTED_OUT, false);
    }

    @Override
    public void setUserOptedOut(boolean optedOut) {
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            // apply writes to disk asynchronously, but the in-memory value changes at once, so the
            // next isEnabled call already sees it.
            prefs.edit().putBoolean(PREF_USER_OPTED_OUT, optedOut).apply();
        }
        if (optedOut) {
            // Opting back in does not restore anything; the records stay cleared.
            records.clear();
        }
    }

    @Override
    public boolean isOptOutAvailable() {
        return true;
    }

    @Override
    public boolean isEnabled() {
        return !isUserOptedOut();
    }

    @Override
    public void setTrackingPopupRequired(boolean required) {
        trackingPopupRequired = required;
    }

    @Override
    public boolean isTrackingPopupRequired() {
        return trackingPopupRequired;
    }

    @Override
    public boolean isOnCellular() {
        if (context == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network counts as not cellular.
        if (cm == null || cm.getActiveNetwork() == null) {
            return false;
        }
        NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
        return caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
    }

    @Override
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    @Override
    public void flush() {
        Log.d(TAG, "flush: " + records.size() + " records");
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public void trackPageInternal(String page, Map<String, Object> params) {
        if (page == null) {
            return;
        }
        // pageId is set before the opt-out check in record, so it follows page views even while
        // the user is opted out.
        pageId = page;
        record("page", page, params);
    }

    @Override
    public void trackEventInternal(String event, Map<String, Object> params) {
        if (event == null) {
            return;
        }
        record("event", event, params);
    }

    private void record(String kind, String name, Map<String, Object> params) {
        if (!isEnabled()) {
            return;
        }
        // Copies the caller's map so that the caller's later changes do not reach the record. Null
        // params become an empty map.
        Map<String, Object> all = params == null ? new HashMap<String, Object>() : new HashMap<String, Object>(params);
        Record record = new Record(kind, name, all, System.currentTimeMillis());
        synchronized (records) {
            records.add(record);
            // Only one record is added per call, so removing a single one keeps the size at
            // MAX_RECORDS or below.
            if (records.size() > MAX_RECORDS) {
                records.remove(0);
            }
        }
        Log.d(TAG, record.toString());
        // Listeners run on the calling thread, outside the records lock.
        for (Listener listener : listeners) {
            listener.onTracked(kind, name, all);
        }
    }

    /** The tracked records of one kind ("page" or "event"), oldest first. */
    public List<Record> getRecords(String kind) {
        List<Record> result = new ArrayList<Record>();
        synchronized (records) {
            for (Record r : records) {
                // A null kind returns every record.
                if (kind == null || kind.equals(r.kind)) {
                    result.add(r);
                }
            }
        }
        return result;
    }
}
