/*
 * Edits the settings of a single caller, identified by the number and name in the fragment's
 * arguments, on top of the shared settings page logic of AbstractIgtSettingsFragment. Its
 * overrides give the base page this caller's entry in the profile, the extra parameters for a
 * create request, the page title and the reaction to a finished save. The delete and reset buttons
 * first show a confirmation dialog, and its positive click looks this fragment up again by
 * FRAGMENT_TAG before it deletes or saves. After a delete the activity finishes; after any other
 * save the page reloads through onUserVisible(true).
 */
package unnamed;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.altarel.mobile.android.rbtplus.ui.RbtPlusApplication;
import com.vodafone.android.app.rbt.R;

import java.util.Map;

/**
 * Settings of one caller (CallerSettingsActivity): the greeting and ringback tone that this caller
 * hears. Arguments: "callerMsisdn" and "callerName".
 *
 * A caller without a setting yet is created on the first save (the "caller" key with the caller's
 * number and name); afterwards the caller's own setting is changed. Delete removes the caller's
 * setting, and reset puts the standard tone back; both ask first.
 */
public class CallerSettingsFragment extends AbstractIgtSettingsFragment {

    /**
     * The confirmation dialog finds this fragment by this tag, so the fragment must be added under
     * it or the confirmed action does nothing.
     */
    public static final String FRAGMENT_TAG = "fragment.callerSettings";

    public CallerSettingsFragment() {
        super(R.layout.fragment_caller_settings);
    }

    /**
     * Requires arguments: with none set, getArguments() is null and this throws.
     */
    public final String getCallerMsisdn() {
        return getArguments().getString("callerMsisdn");
    }

    public final String getCallerName() {
        return getArguments().getString("callerName");
    }

    /**
     * The caller's own entry in the profile, matched by number; null while the caller has none.
     */
    @Override
    public CallerSettings.CallerSettingDetail findRecord(CallerSettings.CallerSetting profile) {
        // A linear scan in which the first entry whose caller number equals the argument wins; a
        // null argument never matches, so the result is then always null.
        String msisdn = getCallerMsisdn();
        for (CallerSettings.Selection entry : profile.entries) {
            if (msisdn != null && msisdn.equals(entry.caller.getMsisdn())) {
                return entry.detail;
            }
        }
        return null;
    }

    @Override
    public String getFallbackId() {
        return "caller";
    }

    /**
     * Creating the caller's setting needs the caller's number and name.
     */
    @Override
    public void addExtraParams(Map<String, String> params) {
        // Both values are put as read from the arguments, null included when a key is missing.
        params.put("callerMsisdn", getCallerMsisdn());
        params.put("callerName", getCallerName());
    }

    @Override
    public String getSourceName() {
        return getCallerName();
    }

    @Override
    public String getSubscribeSource() {
        // the subscribe page shares this caller's setting
        return getCallerMsisdn();
    }

    @Override
    public void refreshUi() {
    }

    @Override
    public int getTitleResource() {
        return R.string.tracker_caller_settings_page;
    }

    @Override
    public void onSaveComplete(RequestType requestType) {
        // Both create types share the add message, DELETE has its own, and every other type,
        // RESET_SETTINGS included, gets the update message.
        int message;
        switch (requestType) {
            case CREATE_IGT:
            case CREATE_RBT:
                message = R.string.settings_add_caller_success_toast;
                break;
            case DELETE:
                message = R.string.settings_delete_caller_success_toast;
                break;
            default:
                message = R.string.settings_update_caller_success_toast;
                break;
        }
        // The toast is skipped while the application reports a subscription in progress, but the
        // analytics page below is tracked in every case, with the request type formatted into its
        // name.
        if (!RbtPlusApplication.instance.isSubscribing()) {
            Toast.makeText(RbtPlusApplication.instance, message, Toast.LENGTH_SHORT).show();
        }
        AnalyticsTracker.getInstance().trackPage(getHostActivity(), getString(R.string.tracker_caller_settings_changed_page, requestType));
        // Without its setting the caller is gone from the list, so the page closes.
        if (requestType == RequestType.DELETE) {
            requireActivity().finish();
        } else {
            // Any other result keeps the page open and reloads it as if it had just become
            // visible.
            onUserVisible(true);
        }
    }

    @Override
    public void applySelection(String rbtId, String igtId) {
        // In the subscription flow nothing is saved yet; the choice is kept for after subscribing.
        PlaybackState.replaceCallerRequest(getCallerMsisdn(), getCallerName(), rbtId, igtId);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Delete acts only while there is a selection, because the request needs selectedRecord's
        // id; without one the click falls through to the base handler, as do all other ids.
        if (id == R.id.settings_delete_button && hasSelection()) {
            AnalyticsTracker.getInstance().trackEvent(R.string.tracker_common_delete_event);
            Bundle args = new Bundle();
            // The request type travels as a string in the dialog's arguments, and ConfirmDialog
            // compares it with the same literals, so both places must change together.
            args.putString("requestType", "DELETE");
            args.putString("id", selectedRecord.getId());
            showConfirmDialog(args, R.string.settings_caller_delete_popup_title, R.string.settings_caller_delete_popup_message,
                    R.string.tracker_caller_settings_delete_popup, "deleteCaller");
        } else if (id == R.id.settings_reset_button) {
            AnalyticsTracker.getInstance().trackEvent(R.string.tracker_common_settings_reset_event);
            Bundle args = new Bundle();
            args.putString("requestType", "RESET_SETTINGS");
            showConfirmDialog(args, R.string.settings_caller_reset_popup_title, R.string.settings_caller_reset_popup_message,
                    R.string.tracker_caller_settings_reset_popup, "resetCaller");
        } else {
            super.onClick(v);
        }
    }

    /**
     * Builds a two-button popup in which cancel only dismisses and the positive button is routed
     * to ConfirmDialog; args go to the builder, and tag names the dialog in the fragment manager.
     */
    public final void showConfirmDialog(Bundle args, int titleId, int messageId, int trackingId, String tag) {
        PopupDialogFragment.PopupBuilder builder = PopupDialogFragment.newBuilderWithArgs(args);
        builder.setTitle(titleId);
        builder.setMessage(messageId);
        builder.setNegative(PopupDialogFragment.PopupAction.DISMISS, R.string.common_cancel_button);
        // SUBCLASS sends the confirmation to ConfirmDialog.onPositiveClick.
        builder.setPositive(PopupDialogFragment.PopupAction.SUBCLASS, R.string.common_delete_button);
        builder.setPageNameId(trackingId);
        ConfirmDialog dialog = new ConfirmDialog();
        builder.applyTo(dialog);
        dialog.show(requireFragmentManager(), tag);
    }

    /**
     * Runs the delete or reset the user confirmed. It finds the settings page by its tag, so it
     * works after the dialog was recreated.
     */
    public static class ConfirmDialog extends PopupDialogFragment {
        @Override
        public void onPositiveClick() {
            CallerSettingsFragment fragment = (CallerSettingsFragment) requireFragmentManager().findFragmentByTag(FRAGMENT_TAG);
            // The settings page may be gone by the time the user confirms; then the click does
            // nothing.
            if (fragment == null) {
                return;
            }
            String requestType = getArguments().getString("requestType");
            if ("DELETE".equals(requestType)) {
                fragment.deleteSetting(getArguments().getString("id"));
            } else if ("RESET_SETTINGS".equals(requestType)) {
                // Reset saves a RESET_SETTINGS request with the default vcode from remote config
                // and null for the last two arguments.
                fragment.saveSetting(RequestType.RESET_SETTINGS, RemoteConfig.defaultVcode.getValue(), null, null);
            }
        }
    }
}
