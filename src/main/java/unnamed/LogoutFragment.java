/*
 * A headless fragment that logs the user out. onCreate shows a progress popup, tracks the event
 * and posts a revoke request to the base URL plus "/oauth/revoke". On success, the callback clears
 * the session and token and restarts the app at the home or intro screen in a new task. On
 * failure, it swaps the progress popup for an error popup and closes this fragment.
 */
package unnamed;

import android.content.Intent;
import android.os.Bundle;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.altarel.mobile.android.rbtplus.ui.RbtPlusApplication;
import com.altarel.mobile.android.rbtplus.ui.activity.HomeActivity;
import com.altarel.mobile.android.rbtplus.ui.activity.IntroActivity;
import com.vodafone.android.app.rbt.R;

public final class LogoutFragment extends BaseFragment {

    public LogoutFragment() {
        // The instance is retained across configuration changes, so the request in flight keeps a
        // live fragment to report back to.
        this.setRetainInstance(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ProgressDialogFragment.showProgress(R.string.logout_progress_popup_title, R.string.logout_progress_popup_message, this.requireFragmentManager());
        if (AnalyticsTracker.getInstance().isEnabled()) {
            AnalyticsTracker.getInstance().trackEvent(R.string.tracker_common_logout_event);
        }

        LogoutFragment.LogoutCallback logoutCallback = new LogoutFragment.LogoutCallback();
        // The same callback object serves as both the success listener and the error listener,
        // wrapped with this fragment's request queue.
        CallbackWrapper listener = new CallbackWrapper<>(this.requestQueue, logoutCallback, logoutCallback);
        AuthManager manager = AuthManager.instance;

        // Logout needs AuthManager to exist already; if it does not, a NullPointerException is
        // thrown.
        if (manager == null)
            throw null;

        String url = StringBuilderFactory.concat(new StringBuilder(), ApiUrls.baseUrl, "/oauth/revoke");

        AuthRevokeRequest request = new AuthRevokeRequest(manager, 1, url, listener, listener);
        // Caching is turned off so that each logout really reaches the server.
        request.setShouldCache(false);
        RbtPlusApplication.instance.enqueueRequest(request);
    }

    /**
     * The revoke failed (the error popup is up): the user stays logged in and this job ends, so a
     * later logout starts afresh.
     */
    public void onLogoutFailed() {
        closeFragment();
    }

    public class LogoutCallback implements Response.Listener<Object>, Response.ErrorListener {
        @Override
        public void onErrorResponse(VolleyError error) {
            ProgressDialogFragment.dismissProgressDialog(LogoutFragment.this.requireFragmentManager());
            PopupDialogFragment.showErrorDialog(LogoutFragment.this.requireFragmentManager());
            LogoutFragment.this.onLogoutFailed();
        }

        @Override
        public void onResponse(Object response) {
            Intent intent;

            ProgressDialogFragment.dismissProgressDialog(LogoutFragment.this.requireFragmentManager());
            // The session and token are cleared before the new activity starts, so the next screen
            // sees a logged-out user.
            UserSession.resetSession();
            AuthManager.instance.clearToken();

            if (RemoteConfig.homepageAllowAnonymousBrowsing.isEnabled()) {
                intent = HomeActivity.createIntent(LogoutFragment.this.requireContext());
            } else {
                intent = IntroActivity.createIntent(LogoutFragment.this.requireContext(), ApiUrls.welcomeUrl());
            }

            // These flags clear the existing task, so back navigation cannot return to logged-in
            // screens.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            LogoutFragment.this.startActivity(intent);
        }
    }
}
