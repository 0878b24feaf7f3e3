/*
 * A loop of fetching and reacting drives the screen. checkProfile() shows progress and fetches the
 * profile, onProfileLoaded() or onProfileError() picks the next step, and the steps that can
 * change the state (login, reactivation) end by calling checkProfile() again. Popups are shown
 * with this fragment as their target, and all their answers come back to onDialogResult(), which
 * tells them apart by tag. This fragment ends the screen through finishWithProfile() or cancel(),
 * each setting the activity result before finishing.
 */
package unnamed;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.android.volley.VolleyError;
import com.altarel.mobile.android.rbtplus.ui.RbtPlusApplication;
import com.altarel.mobile.android.rbtplus.ui.activity.AuthenticationActivity;
import com.vodafone.android.app.rbt.R;

/**
 * Runs ForceActiveUserActivity: a feature (home tile, invite, contact pick, purchase) needs an
 * active subscriber, so this fragment brings the user there and returns RESULT_OK with the active
 * profile ("profile", protobuf bytes) and the caller's "passThroughData" bundle.
 * <ul>
 * <li>not logged in: the login screen first, then the profile is checked again;</li>
 * <li>active: the result is returned at once;</li>
 * <li>awaiting deactivation or suspended: the user is asked to reactivate the subscription
 * (POST /authenticated/subscription/reactivate), then the profile is checked again;</li>
 * <li>awaiting activation: the user is told to wait, and the screen closes;</li>
 * <li>not subscribed (new, deactivated): the activation flow (ActivationFragment) subscribes the
 * user.</li>
 * </ul>
 * Leaving any step closes the screen with RESULT_CANCELED.
 */
public class ForceActiveUserFragment extends BaseFragment implements PopupDialogFragment.PopupListener {
    /**
     * The login screen's request code, matched in onActivityResult.
     */
    public static final int REQUEST_LOGIN = 1;

    /**
     * Dialog tags let onDialogResult tell which popup answered. TAG_ACTIVATION finds an
     * ActivationFragment that is already added.
     */
    public static final String TAG_REACTIVATE = "forceActive.reactivate";
    public static final String TAG_AWAITING_ACTIVATION = "forceActive.awaitingActivation";
    public static final String TAG_ERROR = "forceActive.error";
    public static final String TAG_ACTIVATION = "ActivationFragment";

    public ForceActiveUserFragment() {
        // The profile is checked only on first creation. A fragment restored from saved state
        // starts no new fetch in onCreate.
        setRetainInstance(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            checkProfile();
        }
    }

    @Override
    public String getPageName() {
        return null;
    }

    /** Fetches the profile and acts on its state. */
    public final void checkProfile() {
        showProgress();
        final CallbackWrapper<CallerSettings.CallerSetting> callback =
                new CallbackWrapper<>(runner, this::onProfileLoaded, this::onProfileError);
        ProfileManager.fetchProfile(callback, callback);
    }

    public void onProfileLoaded(CallerSettings.CallerSetting profile) {
        hideProgress();
        // An active profile returns at once, before any popup is shown.
        if (ProfileUtils.isActive(profile)) {
            finishWithProfile(profile);
            return;
        }

        final FragmentManager fm = requireFragmentManager();
        // Only the three named statuses get popups. Every other status, including a null one if
        // the switch allows it, goes to the default branch.
        switch (profile.status) {
            case AWAITING_DEACTIVATION:
            case SUSPENDED: {
                final PopupDialogFragment.PopupBuilder builder = PopupDialogFragment.newBuilder();
                builder.setTitle(R.string.account_reactivate_popup_title);
                builder.setMessage(R.string.account_reactivate_popup_message);
                builder.setNegative(PopupDialogFragment.PopupAction.CALLBACK, R.string.account_reactivate_popup_cancel_button);
                builder.setPositive(PopupDialogFragment.PopupAction.CALLBACK, R.string.account_reactivate_confirm_button);
                // Cancelling is mapped to the negative button. In onDialogResult every answer
                // except positive on TAG_REACTIVATE ends in cancel().
                builder.setCancelAction(PopupDialogFragment.DialogButton.NEGATIVE);
                builder.setPageNameId(R.string.tracker_account_admin_reactivate_popup);
                builder.setTarget(this);
                builder.build().show(fm, TAG_REACTIVATE);
            } break;
            case AWAITING_ACTIVATION: {
                final PopupDialogFragment.PopupBuilder builder = PopupDialogFragment.newBuilder();
                builder.setTitle(R.string.activation_error_waiting_activation_popup_title);
                builder.setMessage(R.string.activation_error_waiting_activation_popup_message);
                // Even this OK button leads to cancel(), because onDialogResult reactivates only
                // on TAG_REACTIVATE. Acknowledging the wait therefore closes the screen.
                builder.setPositive(PopupDialogFragment.PopupAction.CALLBACK, R.string.common_ok_button);
                builder.setCancelAction(PopupDialogFragment.DialogButton.POSITIVE);
                builder.setPageNameId(R.string.tracker_activation_error_waiting_activation_popup);
                builder.setTarget(this);
                builder.build().show(fm, TAG_AWAITING_ACTIVATION);
            } break;
            default: {
                // Not subscribed: the activation flow subscribes the user and takes over from here.
                if (fm.findFragmentByTag(TAG_ACTIVATION) == null) {
                    fm.beginTransaction()
                            .add(ActivationFragment.newInstance(null, 0), TAG_ACTIVATION)
                            .commit();
                }
            }
        }
    }

    public void onProfileError(VolleyError error) {
        hideProgress();
        // A missing token sends the user to log in, and the result returns under REQUEST_LOGIN.
        // Any other error is logged and ends in the closing error popup.
        if (error instanceof NoTokenException) {
            AuthenticationActivity.startForResult(this, "com.altarel.mobile.android.rbtplus.LOGIN", REQUEST_LOGIN);
        } else {
            Logger.logException(error);
            showErrorAndClose();
        }
    }

    /** Sends the reactivation request; the profile is checked again when it succeeds. */
    public final void reactivate() {
        showProgress();
        final CallbackWrapper<SetResponse.SetResult> callback = new CallbackWrapper<>(runner, this::onReactivated, this::onReactivateError);
        ProfileManager.requestProfileUpdate(ApiUrls.baseUrl + "/authenticated/subscription/reactivate", callback, callback, null);
    }

    public void onReactivated(SetResponse.SetResult result) {
        hideProgress();
        // Only SUCCESS counts. Any other status shows the error popup and closes the screen, with
        // no retry.
        if (result.status == SetResponse.ResponseStatus.SUCCESS) {
            AnalyticsTracker.getInstance().trackEvent(R.string.tracker_account_reactivated_event);
            Toast.makeText(RbtPlusApplication.instance, R.string.account_reactivate_success_toast, Toast.LENGTH_LONG).show();
            // The profile is checked again rather than assumed active, so a state that is still
            // not active goes through the switch once more.
            checkProfile();
        } else {
            showErrorAndClose();
        }
    }

    public void onReactivateError(VolleyError error) {
        hideProgress();
        Logger.logException(error);
        showErrorAndClose();
    }

    /** Shows the common error popup; closing it closes the screen. */
    public final void showErrorAndClose() {
        final PopupDialogFragment.PopupBuilder builder = PopupDialogFragment.newBuilder();
        builder.setTitle(R.string.common_error_popup_title);
        builder.setMessage(R.string.common_error_popup_message);
        builder.setPositive(PopupDialogFragment.PopupAction.CALLBACK, R.string.common_ok_button);
        builder.setCancelAction(PopupDialogFragment.DialogButton.POSITIVE);
        builder.setPageNameId(R.string.tracker_common_error_popup);
        builder.setTarget(this);
        builder.build().show(requireFragmentManager(), TAG_ERROR);
    }

    @Override
    public void onDialogResult(PopupDialogFragment dialog, int button, String tag) {
        // The reactivate popup's positive answer reactivates. Its negative answer, the waiting
        // popup's OK and the error popup's OK all cancel.
        if (TAG_REACTIVATE.equals(tag) && button == DialogInterface.BUTTON_POSITIVE) {
            reactivate();
        } else {
            cancel();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful login re-checks the profile, and any other login result cancels. Other
        // request codes go to the superclass.
        if (requestCode == REQUEST_LOGIN) {
            if (resultCode == Activity.RESULT_OK) {
                checkProfile();
            } else {
                cancel();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /** Returns the active profile and the caller's data to the screen that asked. */
    public final void finishWithProfile(CallerSettings.CallerSetting profile) {
        final FragmentActivity activity = requireActivity();
        final Intent data = new Intent();
        // The profile travels as protobuf bytes, so the receiving screen must parse it back.
        data.putExtra("profile", profile.toByteArray());
        final Bundle passThroughData = activity.getIntent().getBundleExtra("passThroughData");
        // A bundle is always put, an empty one when the caller sent none, so the receiver gets no
        // null here.
        data.putExtra("passThroughData", passThroughData != null ? passThroughData : new Bundle());
        activity.setResult(Activity.RESULT_OK, data);
        activity.finish();
    }

    public final void cancel() {
        // getActivity() may return null once the fragment is detached, in which case cancel does
        // nothing. finishWithProfile uses requireActivity(), which throws instead.
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.setResult(Activity.RESULT_CANCELED);
            activity.finish();
        }
    }
}
