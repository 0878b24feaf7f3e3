/*
 * Turns both kinds of credential callback into one CredentialResult passed to the wrapped
 * CredentialCallback. A failure carries its status with a null credential, and a success carries
 * the status and the credential.
 */
package unnamed;

import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.common.api.Status;

public final class CredentialResultCallback extends CredentialCallbackBase {
    public final CredentialCallback resultCallback;

    public CredentialResultCallback(CredentialCallback credentialCallback) {
        resultCallback = credentialCallback;
    }

    @Override
    public final void onFailure(Status status) {
        CredentialResult getResult = new CredentialResult(status, null);
        resultCallback.onResult(getResult);
    }

    @Override
    public final void onCredentialResult(Status status, Credential credential) {
        CredentialResult getResult = new CredentialResult(status, credential);
        resultCallback.onResult(getResult);
    }
}
