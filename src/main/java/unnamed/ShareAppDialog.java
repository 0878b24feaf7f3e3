/*
 * Shows a share-the-app popup once enough settings changes have been counted, then shares preset
 * text when the user accepts.
 */
package unnamed;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.vodafone.android.app.rbt.R;

/**
 * Share the app via one of the installed sharing-applications.
 */
public class ShareAppDialog extends PopupDialogFragment {

  /**
   * Checks whether or not to show a dialog for the user to share the app, and shows it if so.
   */
  public static boolean showShareAppPopup(BaseActivity context) {
    // A negative threshold turns the popup off completely.
    if (RemoteConfig.shareAppPopUpSettingsChangesThreshold.get() < 0) {
      return false;
    }

    final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
    // With no stored counter, as on the first call, the popup is shown straight away. Otherwise it
    // waits until the counter reaches the threshold; with a threshold of 5, a count of 3 returns
    // false and a count of 5 shows the popup.
    if (preferences.contains("numOfSettings.changes.since.shareAppPopUp")) {
      final int changes = preferences.getInt("numOfSettings.changes.since.shareAppPopUp", 0);
      if (changes < RemoteConfig.shareAppPopUpSettingsChangesThreshold.get()) {
        return false;
      }
    }

    //reset the counter
    preferences.edit().putInt("numOfSettings.changes.since.shareAppPopUp", 0).apply();

    // The negative button and cancelling both dismiss the dialog. The positive button uses the
    // SUBCLASS action, which this class answers by overriding onPositiveClick.
    PopupDialogFragment.PopupBuilder builder = PopupDialogFragment.newBuilder();
    builder.setTitle(R.string.share_app_title);
    builder.setLayoutId(R.layout.dialog_share_app);
    builder.args.putSerializable("negativeAction", PopupDialogFragment.PopupAction.DISMISS);
    builder.args.putInt("negativeId", R.string.share_app_dismiss_button);
    builder.args.putSerializable("positiveAction", PopupDialogFragment.PopupAction.SUBCLASS);
    builder.args.putInt("positiveId", R.string.share_app_share_button);
    builder.setCancelAction(PopupDialogFragment.DialogButton.DISMISS);
    builder.setPageNameId(R.string.tracker_share_app_popup);
    ShareAppDialog shareAppDialog = new ShareAppDialog();
    builder.applyTo(shareAppDialog);
    shareAppDialog.show(context.getSupportFragmentManager(), "shareAppPopup");
    return true;
  }

  @Override public void onPositiveClick() {
    AnalyticsTracker.getInstance().trackEvent(R.string.tracker_common_share_event);

    final Activity context = requireActivity();
    final String message = context.getString(R.string.share_app_chooser_text);
    // The shared content and subject come from remote config, and the chooser title comes from
    // resources.
    Logger.shareText(context, "text/plain", RemoteConfig.shareAppPopUpShareContent.get(), RemoteConfig.shareAppPopUpShareSubject.get(), message);
  }

}
