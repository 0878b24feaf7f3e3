/*
 * Base of the app's activities, tying request handling, window set-up and page tracking to the
 * activity lifecycle. requestTag is both the runner that holds request callbacks and the Volley
 * tag of the screen's requests. It resumes after super.onResume and pauses before super.onPause;
 * on destroy it is stopped and the tagged requests are cancelled. On every resume the page name
 * comes from the first tracking hook that returns one, and a page view is sent only then. The
 * subscribe-step and tracking hooks all default to false or null, so a subclass opts in by
 * overriding one.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.altarel.mobile.android.rbtplus.ui.RbtPlusApplication;
import com.altarel.mobile.android.rbtplus.ui.activity.HomeActivity;

import java.util.Map;

/**
 * Base of every screen of the app: checks for required intent extras, action bar set-up for the
 * screens without drawer, the subscribe-flow hooks, a lifecycle runner for request callbacks
 * ({@link #requestTag}) and page tracking on resume (the page name comes from whichever of the
 * tracking hooks the screen overrides).
 */
public class BaseActivity extends AppCompatActivity {
    private static final String TAG = "BaseActivity";

    /**
     * Runs request callbacks of this screen only while it is resumed (see {@link DelayedRunner}).
     * Also used as the Volley tag of the screen's requests, so they are cancelled with it.
     */
    public final DelayedRunner requestTag = new DelayedRunner();

    /** Action bar looks for the screens without drawer. */
    public enum ActionBarStyle {
        /**
         * STANDARD shows the bar with its title and optional up arrow, TRANSPARENT does the same
         * on a clear background without elevation, and NONE hides it.
         */
        STANDARD, TRANSPARENT, NONE
    }

    // ---------------------------------------------------------------------------------------
    // Lifecycle
    // ---------------------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs on every creation, so each screen's volume keys act on the media stream from the
        // start.
        fixMediaVolume();
    }

    @Override
    protected void onResume() {
        super.onResume();
        requestTag.resume();
        // Tracked on every resume, so coming back to a screen counts as another page view.
        trackPageView();
    }

    @Override
    protected void onPause() {
        // Paused before the superclass call, so callbacks are held from the start of pausing.
        requestTag.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        requestTag.stop();
        // The null checks cover a destroy while the application object or its queue is absent.
        // With both present, every request tagged with this screen's runner is cancelled.
        if (RbtPlusApplication.instance != null && RbtPlusApplication.instance.requestQueue != null) {
            RbtPlusApplication.instance.requestQueue.cancelAll(requestTag);
        }
        super.onDestroy();
    }

    // ---------------------------------------------------------------------------------------
    // Required extras
    // ---------------------------------------------------------------------------------------

    /**
     * True when the intent lacks the extra; the screen then cannot work and finishes itself, so
     * callers return at once: {@code if (isExtraMissing("key")) return;}.
     */
    public boolean isExtraMissing(String key) {
        Intent intent = getIntent();
        // A null intent is treated the same as a missing key.
        if (intent == null || !intent.hasExtra(key)) {
            Log.w(TAG, getClass().getSimpleName() + " started without the extra " + key);
            // finish() does not end the caller's method, so the true result is what lets onCreate
            // return before it touches the missing data.
            finish();
            return true;
        }
        return false;
    }

    // ---------------------------------------------------------------------------------------
    // Window and action bar
    // ---------------------------------------------------------------------------------------

    /** Volume keys control the media volume, which the previews play on. */
    public void fixMediaVolume() {
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    /** Full-screen window for the splash screen: no action bar, drawn behind the status bar. */
    public void prepareWindow() {
        Window window = getWindow();
        // Lets the window extend beyond the screen bounds, so the content draws under the status
        // bar.
        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        hideActionBar();
    }

    public void hideActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
    }

    /**
     * Sets up the action bar of a screen without drawer: the title, and an up arrow that goes
     * back when upEnabled.
     */
    public void setupActionBar(ActionBarStyle style, boolean upEnabled, CharSequence title) {
        ActionBar actionBar = getSupportActionBar();
        // A theme without an action bar yields null, and then nothing is set.
        if (actionBar == null) {
            return;
        }
        // NONE hides the bar and returns before the title and up arrow are set.
        if (style == ActionBarStyle.NONE) {
            actionBar.hide();
            return;
        }
        actionBar.show();
        actionBar.setTitle(title);
        actionBar.setDisplayHomeAsUpEnabled(upEnabled);
        // The home button is enabled together with the arrow, so tapping it reaches
        // onSupportNavigateUp.
        actionBar.setHomeButtonEnabled(upEnabled);
        if (style == ActionBarStyle.TRANSPARENT) {
            actionBar.setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT));
            // Elevation 0 removes the bar's shadow, which would otherwise show on the clear
            // background.
            actionBar.setElevation(0);
        }
    }

    /**
     * Uses the layout's toolbar (id "toolbar") as the action bar, with the screen title and an up
     * arrow.
     */
    public void setupToolbar() {
        // getIdentifier returns 0 when the package has no id named toolbar; then no view is looked
        // up.
        int id = getResources().getIdentifier("toolbar", "id", getPackageName());
        View view = id == 0 ? null : findViewById(id);
        // The toolbar is installed only when no action bar exists yet, since AppCompat refuses one
        // when the window decor already supplies a bar. A layout without a Toolbar leaves the
        // existing bar as it is.
        if (view instanceof Toolbar && getSupportActionBar() == null) {
            setSupportActionBar((Toolbar) view);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /** Only screens with a drawer have one to disable. */
    public void disableDrawer() {
        // Nothing else happens here; it only sets the volume stream again.
        fixMediaVolume();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The up arrow acts like the back key, so the screen returns to whatever started it.
        onBackPressed();
        return true;
    }

    // ---------------------------------------------------------------------------------------
    // Subscribe flow
    // ---------------------------------------------------------------------------------------

    /**
     * Whether this screen may show its navigation while the user is in the given subscribe step;
     * the content-first screens (shop, search, tone) allow it in the content-first step.
     */
    public boolean isStepAllowed(RbtPlusApplication.SubscribeStep step) {
        // Both hooks are false here, so a screen allows no step until it overrides one of them.
        return isContentFirstMode(step) || isContentFirst(step);
    }

    public boolean isContentFirstMode(RbtPlusApplication.SubscribeStep step) {
        return false;
    }

    public boolean isContentFirst(RbtPlusApplication.SubscribeStep step) {
        return false;
    }

    /** Leaves the current flow for the home screen. */
    public void navigateHome() {
        Intent intent = HomeActivity.createIntent(this);
        startActivity(intent);
        // This screen finishes after starting home, so back from home does not return to the flow.
        finish();
    }

    public void openHome() {
        navigateHome();
    }

    // ---------------------------------------------------------------------------------------
    // Tracking
    // ---------------------------------------------------------------------------------------

    public String getPageName() {
        // All page-name hooks return null here. resolveTrackingPage asks them in a fixed order, so
        // a screen overrides whichever one it uses.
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

    public String getAnalyticsPage() {
        return null;
    }

    public Map<String, Object> getTrackerParams() {
        return null;
    }

    public Map<String, Object> getTrackingAttributes() {
        return null;
    }

    public Map<String, Object> getTrackingParams() {
        return null;
    }

    public Activity getTrackerActivity() {
        // The activity the page view is reported against: this screen unless overridden.
        return this;
    }

    /** The page name from the first tracking hook the screen overrides, or null. */
    public String resolveTrackingPage() {
        // The first non-null hook wins. A screen that overrides only getTrackerName gets its name
        // after the three earlier hooks return null; one that overrides two gets the earlier one
        // in this order.
        String page = getPageName();
        if (page == null) page = getTrackerPage();
        if (page == null) page = getTrackingPageName();
        if (page == null) page = getTrackerName();
        if (page == null) page = getAnalyticsPage();
        return page;
    }

    public Map<String, Object> resolveTrackingParams() {
        // The parameters follow the same first-non-null rule: getTrackerParams, then
        // getTrackingAttributes, then getTrackingParams. The result is null when none is
        // overridden.
        Map<String, Object> params = getTrackerParams();
        if (params == null) params = getTrackingAttributes();
        if (params == null) params = getTrackingParams();
        return params;
    }

    /** Tracks the page view of this screen, when it names a page. */
    public void trackPageView() {
        String page = resolveTrackingPage();
        // Screens that name no page send nothing.
        if (page != null) {
            AnalyticsTracker.getInstance().trackPageView(getTrackerActivity(), page, resolveTrackingParams());
        }
    }
}
