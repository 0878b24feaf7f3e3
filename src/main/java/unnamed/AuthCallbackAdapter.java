package unnamed;

/**
 * On success, login continues via requestCredentials. Errors go to the fragment's showError.
 */
public class AuthCallbackAdapter implements AuthManager.ResultListener {

    public final AuthenticationFragment fragment;

    public AuthCallbackAdapter(AuthenticationFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onAuthSuccess(AuthManager.AuthMethod parent) {
        AuthenticationFragment.retryLogin(fragment);

    }

    @Override
    public void onAuthError(int code, String message, Exception error) {

        this.fragment.showError();
    }
}
