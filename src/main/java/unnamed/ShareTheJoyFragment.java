/*
 * Counts home-screen visits in the default shared preferences. On the first resume of each
 * instance, it shows either a pending promotion popup or, once the count reaches the remote
 * threshold, the share prompt. onCreate counts the visit and onResume decides what to show.
 * resetVisits starts the count again only when the share prompt was actually shown.
 */
package unnamed;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

/**
 * Fragment without a view that the home screen adds when it is opened by the user (not right
 * after the splash, which has its own promotion popup): it gives a pending promotion popup
 * (PromotionPopupFragment) the first chance and otherwise counts the visits of the home screen;
 * once remote config "share.the.joy.pop.up.threshold" visits were made, it asks the user to share
 * the app (ShareAppDialog, which applies its own settings-changes threshold) and starts counting
 * again. A negative threshold turns the prompt off.
 */
public class ShareTheJoyFragment extends BaseFragment {
    /** Default preferences: home visits since the share prompt was last shown. */
    public static final String PREF_HOME_VISITS = "shareTheJoy.home.visits";

    /** True once this instance has done its check (it is retained, so once per home screen). */
    public boolean checked;

    public ShareTheJoyFragment() {
        // The instance is retained across configuration changes, so checked survives a rotation
        // and the check is not repeated.
        setRetainInstance(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null state means a fresh creation, so a fragment recreated from saved state does not
        // count as another visit.
        if (savedInstanceState == null) {
            countVisit();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (checked) {
            return;
        }
        // Set before the checks, so a promotion popup shown now also uses up this instance's
        // chance for the share prompt.
        checked = true;

        final BaseActivity activity = (BaseActivity) requireActivity();
        if (PromotionPopupFragment.showIfNeeded(activity)) {
            return;
        }
        if (isShareDue()) {
            // Visits are reset only when the dialog reports that it was shown. If it declines, the
            // count keeps growing and the prompt is tried again on the next home visit.
            if (ShareAppDialog.showShareAppPopup(activity)) {
                resetVisits();
            }
        }
    }

    /** Counts one more visit of the home screen. */
    public final void countVisit() {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(requireContext());
        // Reads the count, adds one and writes it back; apply stores the change asynchronously.
        preferences.edit().putInt(PREF_HOME_VISITS, preferences.getInt(PREF_HOME_VISITS, 0) + 1).apply();
    }

    /** True when enough home visits were made since the last prompt. */
    public final boolean isShareDue() {
        final int threshold = RemoteConfig.shareTheJoyPopUpThreshold.get();
        // A negative threshold turns the prompt off, and 0 makes every check due. With a threshold
        // of 5, 4 visits are not yet due and 5 are.
        if (threshold < 0) {
            return false;
        }
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(requireContext());
        return preferences.getInt(PREF_HOME_VISITS, 0) >= threshold;
    }

    public final void resetVisits() {
        PreferenceManager.getDefaultSharedPreferences(requireContext()).edit().putInt(PREF_HOME_VISITS, 0).apply();
    }
}
