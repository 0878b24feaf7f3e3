/*
 * Content-fragment base with a loading/error/content flipper that remembers when its state was
 * saved. The save time is written to the bundle and read back in onCreate, so
 * shouldDiscardSavedState can reject restored data older than the page expiration time. The load
 * callbacks restamp lastLoadTime and switch the flipper to its loading or error view.
 */
package unnamed;

import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.altarel.mobile.android.rbtplus.ui.widget.LoadingErrorContentViewFlipper;
import com.vodafone.android.app.rbt.R;

/**
 * A fragment whose view is a loading/error/content flipper (R.layout.fragment_base: child 0
 * loading, child 1 error; subclasses add their content as child 2). Tracks the load cycle
 * (started, succeeded, failed) and drops saved data that is older than the page expiration time.
 */
public class BaseContentFragment extends BaseFragment {
    private static final String STATE_SAVED_AT = "baseContent.savedAt";

    /** Wall-clock time at which the restored state was saved; 0 without saved state. */
    public long savedStateTime;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 0 stands for no saved state, both without a bundle and for a bundle that lacks the key.
        savedStateTime = savedInstanceState != null ? savedInstanceState.getLong(STATE_SAVED_AT, 0L) : 0L;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong(STATE_SAVED_AT, System.currentTimeMillis());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A screen with its own view hook (createView, ...) gets it wrapped by BaseFragment.
        View content = super.onCreateView(inflater, container, savedInstanceState);
        // A view built by a hook is already wrapped in BaseFragment's flipper and is returned as
        // it is.
        if (content != null) {
            return content;
        }
        LoadingErrorContentViewFlipper flipper = (LoadingErrorContentViewFlipper) inflater.inflate(R.layout.fragment_base, container, false);
        contentFlipper = flipper;
        // Without a hook the flipper has no content child; it starts on child 0, the loading view.
        flipper.setDisplayedChild(0);
        return flipper;
    }

    /**
     * Saved data older than the page expiration time is not reused; the screen loads again.
     */
    public boolean shouldDiscardSavedState() {
        // Example: saved at 1,000,000 ms, now 1,400,000 ms and an expiration of 300,000 ms gives
        // 400,000 > 300,000, so the data is discarded. A saved time of 0 always discards.
        return savedStateTime == 0L
                || System.currentTimeMillis() - savedStateTime > RemoteConfig.pageExpirationTime.getValue().value;
    }

    /** A load started: the loading view shows until a result arrives. */
    public void onLoadStarted() {
        // Updating lastLoadTime here also keeps BaseFragment's resume check from starting another
        // load within the max age.
        lastLoadTime = SystemClock.elapsedRealtime();
        showLoading();
    }

    /** A load succeeded; the subclass shows the data. */
    public void onLoadSucceeded() {
        // Restamped on success, so the max age counts from when the data arrived.
        lastLoadTime = SystemClock.elapsedRealtime();
    }

    /** A load failed: the error view with a retry. */
    public void onLoadError(Throwable error) {
        showError(error);
    }
}
