/*
 * Reports an AuthManager result back to an AuthenticationFragment. On failure it switches to the
 * UI thread, hides progress, shows the comfort section, clears isSkippingPin and shows a long
 * toast. On success it asks the fragment for credentials.
 */
package unnamed;

import android.widget.Toast;

import com.vodafone.android.app.rbt.R;

public class AuthenticationCallback implements AuthManager.ResultListener {
    public final AuthenticationFragment fragment;

    public AuthenticationCallback(AuthenticationFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onFailure(int code, String message, Exception cause) {
        fragment.runOnUiThread(() -> {
            fragment.dismissProgress();
            AuthenticationFragment.showComfortSection(fragment);

            fragment.isSkippingPin = false;

            Toast.makeText(fragment.requireContext(), R.string.authentication_comfort_failed, Toast.LENGTH_LONG).show();
        });
    }

    @Override
    public void onSuccess(AuthManager.AuthMethod method) {
        fragment.requestCredentials();
    }
}
