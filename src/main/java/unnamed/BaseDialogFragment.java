/*
 * Base of the app's popups: it reports a page view each time the popup resumes and click events
 * tagged with that page, and it guards showing against saved state and duplicate tags.
 */
package unnamed;

import android.app.Activity;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the app's popups: tracks the popup as a page when it shows and each button click as
 * an event on that page.
 */
public abstract class BaseDialogFragment extends DialogFragment {

    /** The tracking page name of this popup. */
    public abstract String getPageName();

    /** Extra tracking parameters of this popup, or null. */
    public Map<String, Object> getAnalyticsParams() {
        return null;
    }

    /** The hosting activity when it is one of the app's screens, else null. */
    public BaseActivity getBaseActivity() {
        Activity activity = getActivity();
        return activity instanceof BaseActivity ? (BaseActivity) activity : null;
    }

    @Override
    public void onResume() {
        super.onResume();
        String page = getPageName();
        if (page != null) {
            // Runs on every resume, so a popup that returns to the foreground is tracked again; a
            // null page name skips it.
            AnalyticsTracker.getInstance().trackPageView(getActivity(), page, getAnalyticsParams());
        }
    }

    /** Tracks a click on this popup (the event name from the string resource). */
    public void trackClick(int eventId) {
        // A new map leaves the popup's own parameters unchanged. "page" is put last, so it
        // replaces any page key they carry.
        Map<String, Object> params = new HashMap<String, Object>();
        Map<String, Object> extra = getAnalyticsParams();
        if (extra != null) {
            params.putAll(extra);
        }
        params.put("page", getPageName());
        AnalyticsTracker.getInstance().trackEvent(eventId, params);
    }

    /**
     * Shows the popup unless one with the same tag is already there or the state is already
     * saved (a popup cannot be added then).
     */
    public void showDialog(FragmentManager fragmentManager, String tag) {
        // show() commits a fragment transaction, which fails once the state is saved, so the popup
        // is skipped instead.
        if (fragmentManager == null || fragmentManager.isStateSaved()) {
            return;
        }
        // A null tag skips the duplicate check, so untagged popups can stack.
        if (tag != null && fragmentManager.findFragmentByTag(tag) != null) {
            return;
        }
        show(fragmentManager, tag);
    }
}
