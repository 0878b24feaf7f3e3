/*
 * Settings screen for the default setting, built on the shared IGT settings fragment, with its own
 * layout, titles, tracking names and record lookup. The reset button opens a confirmation popup.
 * The popup's positive button finds this fragment by tag and saves a RESET_SETTINGS request with
 * the remote default code. A successful save shows a toast unless a subscription is in progress,
 * logs a tracking page and calls onUserVisible(true).
 */
package unnamed;

import android.view.View;
import android.widget.Toast;

import com.altarel.mobile.android.rbtplus.ui.RbtPlusApplication;
import com.vodafone.android.app.rbt.R;

public class DefaultSettingsFragment extends AbstractIgtSettingsFragment {

    public DefaultSettingsFragment() {
        super(R.layout.fragment_default_settings);
    }

    @Override
    public String getSubscribeSource() {
        return "default";
    }

    @Override
    public String getSourceName() {
        return getString(R.string.actionbar_default_title);
    }

    @Override
    public String getFallbackId() {
        return "";
    }

    @Override
    public void refreshUi() {}

    /**
     * Settings that are not enabled yield null, so nothing shows as chosen.
     */
    @Override
    public CallerSettings.CallerSettingDetail findRecord(CallerSettings.CallerSetting setting) {
        return setting.isEnabled() ? setting.defaultDetail : null;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.settings_reset_button) {
            AnalyticsTracker.getInstance().trackEvent(R.string.tracker_common_settings_reset_event);

            PopupDialogFragment.PopupBuilder builder = PopupDialogFragment.newBuilder();
            builder.setTitle(R.string.settings_default_reset_popup_title);
            builder.setMessage(R.string.settings_default_reset_popup_message);
            // The popup reads its buttons from these argument keys. Cancel dismisses the popup,
            // while delete is marked SUBCLASS, so ResetSettingsDialog's onPositiveClick handles
            // it.
            builder.args.putSerializable("negativeAction", PopupDialogFragment.PopupAction.DISMISS);
            builder.args.putInt("negativeId", R.string.common_cancel_button);
            builder.args.putSerializable("positiveAction", PopupDialogFragment.PopupAction.SUBCLASS);
            builder.args.putInt("positiveId", R.string.common_delete_button);
            builder.setPageNameId(R.string.tracker_default_settings_delete_popup);
            ResetSettingsDialog dialog = new ResetSettingsDialog();
            builder.applyTo(dialog);

            dialog.showDialog(requireFragmentManager(), "resetSetting");
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onSaveComplete(RequestType requestType) {
        if (!RbtPlusApplication.instance.isSubscribing()) {
            Toast.makeText(RbtPlusApplication.instance, R.string.settings_update_default_success_toast, Toast.LENGTH_SHORT).show();
        }

        // The changed-page name is formatted with the request type. For example, a reset logs the
        // page string filled with RESET_SETTINGS.
        AnalyticsTracker.getInstance().trackPage(getTrackerPageName(), getString(R.string.tracker_default_settings_changed_page, requestType));
        onUserVisible(true);
    }

    @Override
    public int getTitleResource() {
        return R.string.tracker_default_settings_page;
    }

    @Override
    public void applySelection(String id, String selectedTone) {
        PlaybackState.replaceRequest(id, selectedTone);
    }

    /**
     * The class is static so the framework can recreate the dialog by itself. It reaches the
     * settings fragment through the fragment manager rather than through a held reference.
     */
    public static class ResetSettingsDialog extends PopupDialogFragment {

        /**
         * Requires the settings fragment to be registered under the tag
         * fragment.defaultCallerSettings. If no fragment has that tag, the lookup returns null and
         * the call throws a NullPointerException.
         */
        @Override
        public void onPositiveClick() {
            ((DefaultSettingsFragment) requireFragmentManager().findFragmentByTag("fragment.defaultCallerSettings")).saveSetting(
                    RequestType.RESET_SETTINGS,
                    RemoteConfig.defaultVcode.getValue(),
                    null,
                    null);
        }
    }
}
