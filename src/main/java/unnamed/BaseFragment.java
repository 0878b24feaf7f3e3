/*
 * Base of the app's fragments, driving view wrapping, data loading, visibility and tracking from
 * the lifecycle. onCreateView asks three view hooks in turn and wraps the first view it gets in a
 * flipper. showLoading, showContent and showError then switch the flipper's children, and each
 * does nothing without one. onResume resumes the shared runner, runs load when data is missing or
 * stale, raises the visibility callbacks and tracks the page; onPause pauses the runner and lowers
 * visibility once. Errors go either into the flipper with a retry that calls reload, or into the
 * common error popup.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.altarel.mobile.android.rbtplus.ui.RbtPlusApplication;
import com.altarel.mobile.android.rbtplus.ui.widget.LoadingErrorContentViewFlipper;
import com.android.volley.VolleyError;
import com.vodafone.android.app.rbt.R;

import java.util.Map;

/**
 * Base of the app's fragments (screens and headless jobs).
 * <ul>
 * <li>A lifecycle runner ({@link DelayedRunner}) under the names runner, requestQueue, executor,
 * listenerGuard, requestTag and backgroundExecutor: request callbacks go through it and only
 * run while the fragment is resumed.</li>
 * <li>A screen that builds its view in createContentView/createView/onCreateView(inflater,
 * container) gets it wrapped in a loading/error/content flipper (content is child 2), driven by
 * showLoading/showContent/showError.</li>
 * <li>Data loading: the load hook (loadData, loadHome, loadTone, refreshData or loadShop) runs
 * when the screen starts and again whenever its data is older than {@link #cacheMaxAge}.</li>
 * <li>Page tracking on resume, with the page name from whichever tracking hook the screen
 * overrides.</li>
 * </ul>
 */
public class BaseFragment extends Fragment {
    /**
     * Every alias below is this same instance, so pausing or stopping it affects callbacks queued
     * under any of the names.
     */
    public final DelayedRunner runner = new DelayedRunner();
    public final DelayedRunner requestQueue = runner;
    public final DelayedRunner executor = runner;
    public final DelayedRunner listenerGuard = runner;
    public final DelayedRunner requestTag = runner;
    public final DelayedRunner backgroundExecutor = runner;
    public final DelayedRunner listenerOwner = runner;

    /** The loading/error/content flipper around the content view, when there is one. */
    public LoadingErrorContentViewFlipper contentFlipper;

    /**
     * How long loaded data stays valid (ms) before the load hook runs again on resume; the
     * remote-config page expiration time unless the screen sets it.
     */
    public long cacheMaxAge = -1L;
    /** SystemClock.elapsedRealtime of the last load start; 0 before the first. */
    public long lastLoadTime;
    /**
     * True between onResume and onPause; it keeps the hidden callbacks from firing twice.
     */
    public boolean userVisible;

    // ---------------------------------------------------------------------------------------
    // Lifecycle
    // ---------------------------------------------------------------------------------------

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The hooks are asked in this order and the first non-null view wins; later hooks are not
        // called.
        View content = createContentView(inflater, container);
        if (content == null) {
            content = createView(inflater, container);
        }
        if (content == null) {
            content = onCreateView(inflater, container);
        }
        if (content == null) {
            // When no hook builds a view, the platform default is returned and contentFlipper
            // stays null, so the show methods do nothing.
            return super.onCreateView(inflater, container, savedInstanceState);
        }
        LoadingErrorContentViewFlipper flipper = (LoadingErrorContentViewFlipper) inflater.inflate(R.layout.fragment_base, container, false);
        // The content is inserted at index 2, after the loading (0) and error (1) children of
        // fragment_base, and starts visible.
        flipper.addView(content, 2, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        flipper.setDisplayedChild(2);
        contentFlipper = flipper;
        return flipper;
    }

    @Override
    public void onDestroyView() {
        // Cleared with the view, so later show calls are ignored rather than touching a detached
        // flipper.
        contentFlipper = null;
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        runner.resume();
        // A negative cacheMaxAge means the remote-config expiration time applies; 0 reloads on
        // every resume.
        long maxAge = cacheMaxAge >= 0 ? cacheMaxAge : RemoteConfig.pageExpirationTime.getValue().value;
        long now = SystemClock.elapsedRealtime();
        // Example: with maxAge 300,000 ms, a last load at 1,000,000 and a resume at 1,200,000, the
        // age is 200,000, which is not over the limit, so nothing loads; at 1,400,000 it loads.
        // The stamp is set before load, so the age counts from the start of the load.
        if (lastLoadTime == 0L || now - lastLoadTime > maxAge) {
            lastLoadTime = now;
            load(false);
        }
        // Set and announced on every resume, while onPause announces false only if it was true.
        userVisible = true;
        onUserVisibilityChanged(true);
        onUserVisible(true);
        trackPageView();
    }

    @Override
    public void onPause() {
        runner.pause();
        if (userVisible) {
            userVisible = false;
            onUserVisibilityChanged(false);
            onUserVisible(false);
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        runner.stop();
        super.onDestroy();
    }

    // ---------------------------------------------------------------------------------------
    // View hooks (a screen overrides one)
    // ---------------------------------------------------------------------------------------

    public View createContentView(LayoutInflater inflater, ViewGroup container) {
        return null;
    }

    public View createView(LayoutInflater inflater, ViewGroup container) {
        return null;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        return null;
    }

    // ---------------------------------------------------------------------------------------
    // Loading hooks (a screen overrides one)
    // ---------------------------------------------------------------------------------------

    /** Runs the screen's load hook. */
    public void load(boolean force) {
        // All five hooks run in this order with the same flag. They are empty here, so a screen
        // overrides one and the rest do nothing. Resume passes false and reload passes true.
        loadData(force);
        loadHome(force);
        loadTone(force);
        refreshData(force);
        loadShop(force);
    }

    public void loadData(boolean force) {
    }

    public void loadHome(boolean force) {
    }

    public void loadTone(boolean force) {
    }

    public void refreshData(boolean force) {
    }

    public void loadShop(boolean force) {
    }

    /** Loads again, now. */
    public void reload() {
        // Restamped so the resume check does not start a second load right after this one.
        lastLoadTime = SystemClock.elapsedRealtime();
        showLoading();
        load(true);
    }

    /** Back to the state before any data: the next resume loads again. */
    public void initState() {
        // 0 makes the next onResume load whatever the age.
        lastLoadTime = 0L;
        showLoading();
    }

    /** The data arrived: the content is shown. */
    public void onDataLoaded() {
        // Without a flipper there is nothing to switch; the screen's own view stays as it is.
        if (contentFlipper != null) {
            showContent();
        }
    }

    /**
     * True (and the error shown) when a result cannot be used: the fragment is gone or the result
     * is missing.
     */
    public boolean isInvalidResult(Object result) {
        // A detached fragment reports the result as unusable without showing anything, since it
        // has no view to show into.
        if (!isAdded()) {
            return true;
        }
        if (result == null) {
            // A missing result shows the error view, or the popup, with a null cause.
            showError(null);
            return true;
        }
        return false;
    }

    // ---------------------------------------------------------------------------------------
    // Loading / error / content
    // ---------------------------------------------------------------------------------------

    public void showLoading() {
        if (contentFlipper != null) {
            // Child indexes: 0 is loading, 1 is error and 2 is content.
            contentFlipper.setDisplayedChild(0);
        }
    }

    public void showContent() {
        if (contentFlipper != null) {
            contentFlipper.setDisplayedChild(2);
        }
    }

    /** Shows the error view with a retry that reloads; without a flipper the error popup. */
    public void showError(Throwable error) {
        if (contentFlipper != null) {
            // Any other throwable, null included, is wrapped, so ErrorInfo always gets a
            // VolleyError.
            VolleyError volleyError = error instanceof VolleyError ? (VolleyError) error : new VolleyError(error);
            contentFlipper.showError(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Retry reloads with force and shows the loading view first.
                    reload();
                }
            }, new ErrorInfo(getContext(), volleyError));
        } else if (isAdded()) {
            // Without a flipper the common popup is used, but only while attached, because it
            // needs the parent fragment manager.
            PopupDialogFragment.showErrorDialog(getParentFragmentManager());
        }
    }

    /**
     * A failed request: a user without token is offered the login, any other error shows the
     * common error popup.
     */
    public void handleError(VolleyError error) {
        // Errors that arrive after the fragment is detached are dropped without logging.
        if (!isAdded()) {
            return;
        }
        Logger.logException(error);
        // The progress popup is removed before the login or error screen appears.
        hideProgress();
        // A missing token opens the authentication screen with the login action instead of the
        // error popup.
        if (error instanceof NoTokenException) {
            startActivity(com.altarel.mobile.android.rbtplus.ui.activity.AuthenticationActivity.createActionIntent(
                    requireActivity(), "com.altarel.mobile.android.rbtplus.LOGIN"));
        } else {
            PopupDialogFragment.showErrorDialog(getParentFragmentManager());
        }
    }

    // ---------------------------------------------------------------------------------------
    // Progress popup
    // ---------------------------------------------------------------------------------------

    /** Shows the common progress popup (no title, the layout's own text). */
    public void showProgress() {
        if (!isAdded()) {
            return;
        }
        FragmentManager fm = getParentFragmentManager();
        // The tag keeps a second call from stacking a second progress popup.
        if (fm.findFragmentByTag("progressDialog") == null) {
            PopupDialogFragment.PopupBuilder builder = PopupDialogFragment.newBuilder();
            builder.setPageNameId(R.string.tracker_common_progress_popup);
            ProgressDialogFragment fragment = new ProgressDialogFragment();
            // The builder's settings, including the tracking page name, are applied to the
            // progress popup before it is shown.
            builder.applyTo(fragment);
            fragment.show(fm, "progressDialog");
        }
    }

    public void hideProgress() {
        if (isAdded()) {
            ProgressDialogFragment.dismissProgressDialog(getParentFragmentManager());
        }
    }

    // ---------------------------------------------------------------------------------------
    // Host and helpers
    // ---------------------------------------------------------------------------------------

    public BaseActivity getHostActivity() {
        Activity activity = getActivity();
        return activity instanceof BaseActivity ? (BaseActivity) activity : null;
    }

    public Context getAppContext() {
        Context context = getContext();
        // Falls back to the application instance when the fragment has no context, so callers get
        // a context even while detached.
        return context != null ? context.getApplicationContext() : RbtPlusApplication.instance;
    }

    /** Removes this fragment (a headless job that is done). */
    public void closeFragment() {
        // isRemoving prevents a second remove transaction for a fragment that is already leaving.
        if (isAdded() && !isRemoving()) {
            FragmentManager fm = getParentFragmentManager();
            // commit() throws once the state is saved, so removal is skipped then.
            if (fm.isStateSaved()) {
                return;
            }
            fm.beginTransaction().remove(this).commit();
        }
    }

    /** A popup's answer, for fragments that show popups with the CALLBACK action. */
    public void onDialogResult(PopupDialogFragment dialog, int button, String tag) {
    }

    public void onUserVisibilityChanged(boolean visible) {
    }

    public void onUserVisible(boolean visible) {
    }

    // ---------------------------------------------------------------------------------------
    // Tracking
    // ---------------------------------------------------------------------------------------

    public String getPageName() {
        return null;
    }

    public String getTrackerPage() {
        return null;
    }

    public String getTrackingPageName() {
        return null;
    }

    public String getTrackerName() {
        return null;
    }

    public String getTrackerPageName() {
        return null;
    }

    public String getAnalyticsPage() {
        return null;
    }

    public String getTrackingName() {
        return null;
    }

    public String getPageTitle() {
        return null;
    }

    /** The screen's title, as used in tracking (for example by the settings switches). */
    public String getTitle() {
        return null;
    }

    public Map<String, Object> getTrackerParams() {
        return null;
    }

    public Map<String, Object> getTrackingParams() {
        return null;
    }

    public Map<String, Object> getAnalyticsParams() {
        return null;
    }

    public Map<String, Object> getTrackingData() {
        return null;
    }

    public String resolveTrackingPage() {
        // The same first-non-null rule as the activity, over seven hooks; getPageTitle and
        // getTitle are not part of it.
        String page = getPageName();
        if (page == null) page = getTrackerPage();
        if (page == null) page = getTrackingPageName();
        if (page == null) page = getTrackerName();
        if (page == null) page = getTrackerPageName();
        if (page == null) page = getAnalyticsPage();
        if (page == null) page = getTrackingName();
        return page;
    }

    public Map<String, Object> resolveTrackingParams() {
        // The parameters follow the same rule over four hooks and are null when none is
        // overridden.
        Map<String, Object> params = getTrackerParams();
        if (params == null) params = getTrackingParams();
        if (params == null) params = getAnalyticsParams();
        if (params == null) params = getTrackingData();
        return params;
    }

    /** Tracks the page view of a screen fragment (one with a view and a page name). */
    public void trackPageView() {
        // Fragments without a view, such as headless jobs, are never tracked.
        if (getView() == null) {
            return;
        }
        String page = resolveTrackingPage();
        if (page != null) {
            FragmentActivity activity = getActivity();
            AnalyticsTracker.getInstance().trackPageView(activity, page, resolveTrackingParams());
        }
    }
}
