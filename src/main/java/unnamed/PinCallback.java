/*
 * Handles a failed PIN login by logging the cause, then switching to the UI thread. There it
 * closes the progress indicator and shows an error popup, with a tracking id, chosen by the status
 * code. Success handling is inherited unchanged.
 */
package unnamed;

import com.vodafone.android.app.rbt.R;

/**
 * Outcome of the PIN login (AuthManager.PasswordMethod) started from the login screen. Success
 * continues the login like the other methods (AuthCallbackAdapter); a failure shows why: a wrong
 * PIN (-103), too many failed attempts (-104) or a general error.
 */
public class PinCallback extends AuthCallbackAdapter {
    /** AuthManager status for a PIN the server rejected. */
    public static final int STATUS_INVALID_PIN = -103;
    /** AuthManager status for a number locked after too many wrong PINs. */
    public static final int STATUS_TOO_MANY_ATTEMPTS = -104;

    public PinCallback(AuthenticationFragment fragment) {
        super(fragment);
    }

    @Override
    public void onFailure(int status, String message, Exception cause) {
        if (cause != null) {
            Logger.logException(cause);
        }
        // Token failures can be reported off the UI thread.
        fragment.runOnUiThread(() -> {
            // The fragment may have been removed before the posted block runs; without this check
            // requireFragmentManager would throw.
            if (!fragment.isAdded()) {
                return;
            }
            fragment.dismissProgress();

            final int messageId;
            final int trackerId;
            switch (status) {
                case STATUS_INVALID_PIN:
                    messageId = R.string.authentication_invalid_pin_code_popup_message;
                    trackerId = R.string.tracker_authentication_invalid_pin_popup;
                    // Only a wrong PIN clears the entry field for retyping; after a lockout the
                    // entry is left as it is.
                    fragment.pinInput.setText("");
                    break;
                case STATUS_TOO_MANY_ATTEMPTS:
                    messageId = R.string.authentication_too_many_attempts_popup_message;
                    trackerId = R.string.tracker_authentication_brute_force_popup;
                    break;
                // Any other status, positive or negative, falls back to the generic error message.
                default:
                    messageId = R.string.common_error_popup_message;
                    trackerId = R.string.tracker_common_error_popup;
                    break;
            }
            PopupDialogFragment.showErrorDialogWithTitle(messageId, trackerId, fragment.requireFragmentManager());
        });
    }
}
