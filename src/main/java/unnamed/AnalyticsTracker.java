/*
 * Base class of the tracker. It offers static access plus many convenience overloads, and each
 * overload builds a parameter map and hands it to one of two abstract sinks, trackPageInternal or
 * trackEventInternal. String resource ids are turned into names through the tracker's context. An
 * id of 0, or a missing context, gives a null name, and the sink still receives that null. The
 * funnel calls keep the current funnel id and item in public fields, which later calls overwrite.
 * Screens set the three public flags to coordinate page views that must wait.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;

import com.altarel.mobile.android.rbtplus.ui.RbtPlusApplication;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The app's analytics tracker: page views, events and funnels. The one instance is created by
 * RbtPlusApplication (an {@link AnalyticsTrackerImpl}) and reached through {@link #getInstance()}.
 * Every named tracking call of the screens ends in {@link #trackPageInternal} or
 * {@link #trackEventInternal}; nothing is tracked while the user has opted out.
 */
public abstract class AnalyticsTracker {
    /**
     * Public and writable, so whatever is assigned here is what getInstance hands out. It is built
     * lazily only while it is still null.
     */
    public static AnalyticsTracker instance;

    /** Set by the tone page while its page view is pending. */
    public boolean tonePageActive;
    /** Set by the search page while its page view waits for the result counts. */
    public boolean pageTrackingDeferred;
    /**
     * Set by the login screen: true while its one-tap mobile login section is shown (the funnel
     * steps of that section are tracked), false while the PIN section is.
     */
    public boolean tracking;

    /** Gets every tracked page and event, for example to forward or to count them. */
    public interface Listener {
        void onTracked(String kind, String name, Map<String, Object> params);
    }

    /** A screen that names its own tracking page and parameters. */
    public interface TrackerProvider {
        String getTrackerPage();

        Map<String, Object> getTrackerParams();

        Activity getTrackerActivity();
    }

    public static AnalyticsTracker getInstance() {
        if (instance == null) {
            // Code running before the Application is created still gets a tracker.
            instance = new AnalyticsTrackerImpl(RbtPlusApplication.instance);
        }
        return instance;
    }

    /**
     * The tracking source for a screen title, e.g. "Default settings" gives "default_settings".
     */
    public static String sourceFor(String title) {
        if (title == null) {
            return null;
        }
        // Any run of characters other than a-z and 0-9 becomes a single underscore, and a trailing
        // run stays. For example, "  Top 10!" trims to "Top 10!", lower-cases to "top 10!", and
        // becomes "top_10_". Locale.ROOT keeps the casing the same on every device locale.
        return title.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "_");
    }

    // --- the operations an implementation provides ----------------------------------------

    public abstract void trackPageInternal(String page, Map<String, Object> params);

    public abstract void trackEventInternal(String event, Map<String, Object> params);

    public abstract boolean isEnabled();

    public abstract boolean isUserOptedOut();

    public abstract void setUserOptedOut(boolean optedOut);

    public abstract boolean isOptOutAvailable();

    public abstract void setTrackingPopupRequired(boolean required);

    public abstract boolean isTrackingPopupRequired();

    public abstract boolean isOnCellular();

    public abstract void addListener(Listener listener);

    public abstract void removeListener(Listener listener);

    public abstract void flush();

    public abstract String getPageId();

    public abstract Context getContext();

    // --- state helpers -----------------------------------------------------------------------

    public boolean isDisabled() {
        return !isEnabled();
    }

    /**
     * Set only by initialize. Nothing in this class clears it again.
     */
    public boolean initialized;

    public boolean isInitialized() {
        return initialized;
    }

    /** Marks the tracker started by a screen other than the splash (e.g. a notification click). */
    public void initialize(Activity activity, String launchPage) {
        // The flag is set before the page is tracked, so a listener that receives this page
        // already sees isInitialized as true.
        initialized = true;
        trackPageInternal(launchPage, null);
    }

    // --- names --------------------------------------------------------------------------------

    public String name(int resId) {
        Context context = getContext();
        // A null name is passed on to the sinks as it is. AnalyticsTrackerImpl then drops the page
        // or event.
        if (resId == 0 || context == null) {
            return null;
        }
        return context.getString(resId);
    }

    public static Map<String, Object> valueParams(Object value) {
        Map<String, Object> params = new HashMap<String, Object>();
        // The value is stored in its string form, so 42 becomes "42". A null value stays null, but
        // the "value" key is still present.
        params.put("value", value == null ? null : String.valueOf(value));
        return params;
    }

    // --- events -------------------------------------------------------------------------------

    public void trackEvent(int eventId) {
        trackEventInternal(name(eventId), null);
    }

    public void trackEvent(int eventId, Map<String, Object> params) {
        trackEventInternal(name(eventId), params);
    }

    /**
     * Only delegates to trackEvent(int, Map), so both names reach the same sink.
     */
    public void trackEventWithParams(int eventId, Map<String, Object> params) {
        trackEvent(eventId, params);
    }

    public void trackEvent(int eventId, Object value) {
        trackEventInternal(name(eventId), valueParams(value));
    }

    public void trackEventWithValue(int eventId, Object value) {
        trackEvent(eventId, value);
    }

    /** An event by name, optionally on a page. */
    public void trackEvent(String page, String event) {
        // Without a page, the event carries no params map at all rather than an empty one.
        Map<String, Object> params = null;
        if (page != null) {
            params = new HashMap<String, Object>();
            params.put("page", page);
        }
        trackEventInternal(event, params);
    }

    public void trackItemClick(String itemType, String itemId) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("type", itemType);
        params.put("id", itemId);
        trackEventInternal("itemClick", params);
    }

    public void trackSwitch(String switchName, boolean on, String page) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("switch", switchName);
        // on is stored as a Boolean, not as a string as valueParams would store it.
        params.put("on", on);
        params.put("page", page);
        trackEventInternal("switch", params);
    }

    public void trackLogin(boolean register) {
        trackEventInternal(register ? "register" : "login", null);
    }

    /** trackPageEvent with the page (funnel) given as a string resource. */
    public void trackPageEvent(int pageId, boolean register) {
        trackPageEvent(name(pageId), register);
    }

    public void trackPageEvent(String page, boolean register) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("page", page);
        params.put("register", register);
        trackEventInternal("pageEvent", params);
    }

    // --- pages --------------------------------------------------------------------------------

    public void trackPage(Activity activity, String page) {
        // Tracks the page with no params.
        trackPageInternal(page, null);
    }

    public void trackPage(String page, String subPage) {
        // Joins the two parts with a slash and drops a null side. ("tones", "top") gives
        // "tones/top" and (null, "top") gives "top". When both are null the page is null, and the
        // sink ignores it.
        trackPageInternal(page == null ? subPage : subPage == null ? page : page + "/" + subPage, null);
    }

    /** The user status page reached after reading the credentials. */
    public void trackPage(Object status, boolean register) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("register", register);
        // Only whether a status exists is sent, never its content.
        params.put("profile", status == null ? "none" : "known");
        trackPageInternal(register ? "registration" : "login", params);
    }

    public void trackPageView(Activity activity, String page, Map<String, Object> params) {
        trackPageInternal(page, params);
    }

    /** trackPageView with the page (funnel) given as a string resource. */
    public void trackPageView(int pageId, boolean register, boolean comfort) {
        trackPageView(name(pageId), register, comfort);
    }

    public void trackPageView(String page, boolean register, boolean comfort) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("register", register);
        params.put("comfort", comfort);
        trackPageInternal(page, params);
    }

    // --- funnels ------------------------------------------------------------------------------

    public int funnel;
    public Object funnelItem;

    public void startFunnel(int funnelNameId) {
        // startFunnel clears the item and tracks a funnelStart event. setFunnel changes both
        // fields without tracking anything.
        funnel = funnelNameId;
        funnelItem = null;
        trackEventInternal("funnelStart", valueParams(name(funnelNameId)));
    }

    public void setFunnel(int funnelNameId, Object item) {
        funnel = funnelNameId;
        funnelItem = item;
    }

    public int getFunnel() {
        return funnel;
    }

    public void trackFunnelStep(int funnelNameId, Object itemId, String itemName) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("funnel", name(funnelNameId));
        params.put("id", itemId == null ? null : String.valueOf(itemId));
        params.put("name", itemName);
        // A step also makes its funnel the current one, replacing the id stored by startFunnel or
        // setFunnel. funnelItem is left as it was.
        funnel = funnelNameId;
        trackEventInternal("funnelStep", params);
    }
}
