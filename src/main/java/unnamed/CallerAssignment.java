/*
 * Static helpers around a user's caller settings. They test the profile for anonymity, check the
 * caller limit from remote config and show its error popup, look up one caller's setting by
 * number, and start the caller settings screen.
 */
package unnamed;

import android.app.Activity;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.altarel.mobile.android.rbtplus.ui.activity.CallerSettingsActivity;
import com.vodafone.android.app.rbt.R;

/**
 * Checks and steps for giving a caller (a contact) its own setting: whether one more caller may
 * get a setting, the setting a caller already has, and opening the caller's settings.
 */
public final class CallerAssignment {
    private CallerAssignment() {
    }

    /** The empty profile of a user who browses without login. */
    public static boolean isAnonymous(CallerSettings.CallerSetting profile) {
        // A null profile, or one without a number, counts as anonymous.
        return profile == null || TextUtils.isEmpty(profile.getMsisdn());
    }

    /**
     * Whether one more caller may get a setting (the remote-config maximum of callers). If not,
     * the error popup is shown with the given action for its button.
     */
    public static boolean canAssign(Activity activity, CallerSettings.CallerSetting profile, PopupDialogFragment.PopupAction action) {
        int max = RemoteConfig.maxNumberOfCallers.getValue();
        // A null profile always passes. Example: with a maximum of 5, a selection count of 4
        // passes, while a count of 5 shows the popup and returns false.
        if (profile == null || profile.getSelectionCount() < max) {
            return true;
        }
        // The popup needs a FragmentActivity's fragment manager, so any other activity gets false
        // without a popup.
        if (activity instanceof FragmentActivity) {
            PopupDialogFragment.showErrorMessageDialog(R.string.common_error_popup_title,
                    activity.getString(R.string.settings_error_maximum_callers_popup_message, max), action,
                    R.string.tracker_add_caller_error_too_many_popup, ((FragmentActivity) activity).getSupportFragmentManager());
        }
        return false;
    }

    /** The setting of the caller with this number, or null when the caller has none. */
    public static CallerSettings.CallerSettingDetail findCallerDetail(CallerSettings.CallerSetting profile, String msisdn) {
        if (profile == null || msisdn == null) {
            return null;
        }
        // The first entry whose caller has exactly this number wins; numbers are compared as plain
        // strings, without normalization.
        for (CallerSettings.Selection selection : profile.entries) {
            if (msisdn.equals(selection.caller.getMsisdn())) {
                return selection.detail;
            }
        }
        return null;
    }

    /** Opens the settings of the contact as a caller. */
    public static void assignContact(ContactTiles.ContactInfo contact, CallerSettings.CallerSetting profile, Activity activity) {
        activity.startActivity(CallerSettingsActivity.createIntent(activity, contact));
    }
}
