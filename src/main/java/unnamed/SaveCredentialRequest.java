/*
 * A credentials API call that saves one credential through the service, with a result callback
 * tied to this request.
 */
package unnamed;

import android.content.Context;

import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.common.api.Status;

public final class SaveCredentialRequest extends CredentialsApiCall {
    public final Credential credential;

    public SaveCredentialRequest(ClientConnection client, Credential credential) {
        super(client);
        this.credential = credential;
    }

    @Override
    public final void execute(Context context, CredentialsService client) {
        // The callback gets this request so the save result can be delivered back through it.
        client.save(new SaveResultCallback(this), new CredentialSaveParams(this.credential));
    }

    @Override
    public final ApiResult createFailedResult(Status status) {
        // On failure the status itself serves as the result.
        return status;
    }
}
