/*
 * Forwards AuthManager token outcomes to an AuthenticationFragment: success continues with
 * requestCredentials, and any failure, whatever its code or error, calls showError.
 */
package unnamed;

public class AuthCallbackAdapter implements AuthManager.ResultListener {

    public final AuthenticationFragment fragment;

    public AuthCallbackAdapter(AuthenticationFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSuccess(AuthManager.AuthMethod parent) {
        fragment.requestCredentials();

    }

    @Override
    public void onFailure(int code, String message, Exception error) {

        this.fragment.showError();
    }
}
