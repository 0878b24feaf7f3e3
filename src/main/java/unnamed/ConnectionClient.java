/*
 * Base for API clients that carry an account, a scope set and the ClientConfig they were built
 * from. The constructor gets the process-wide ClientSupervisor from getStorage and passes it to
 * ApiClient. It also wraps the connection callbacks and the failure listener in adapters. The
 * account and scopes are copied from the config into final fields, so they cannot be changed after
 * construction.
 */
package unnamed;

import com.google.android.gms.common.internal.Preconditions;
import android.accounts.Account;
import android.content.Context;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.common.api.Scope;

import java.util.Set;

public abstract class ConnectionClient<T extends IInterface> extends ApiClient<T> implements ServiceApi.Client, ClientEvents.Listener {
    public final Account account;
    public final Set<Scope> scopes;
    public final ClientConfig clientSettings;

    public ConnectionClient(Context context, Looper looper, int i, ClientConfig clientSettings,
                            ApiConnection.ConnectionCallbacks connectionCallbacks,
                            ApiConnection.ConnectionFailedListener connectionFailedListener) {
        // Both callbacks are null-checked before they are wrapped, so a null callback or listener
        // makes construction fail.
        super(context, looper, getStorage(context), ApiAvailability.instance, i, new ConnectionCallbacksAdapter(Preconditions.checkNotNull(connectionCallbacks)),
              new ApiClientCallbacks(Preconditions.checkNotNull(connectionFailedListener)), clientSettings.callingPackageName);

        this.clientSettings = clientSettings;
        this.account        = clientSettings.account;
        Set<Scope> scopes   = clientSettings.allRequestedScopes;
        for (Scope scope : scopes) {
            if (!scopes.contains(scope)) {
                throw new IllegalStateException("Expanding scopes is not permitted, use implied scopes instead");
            }
        }
        this.scopes = scopes;
    }

    /**
     * Creates the shared supervisor lazily under ClientSupervisor.lock, so concurrent first calls
     * still yield one instance. It is built from the application context, so the shared instance
     * does not hold the Context passed in.
     */
    private static ClientSupervisor getStorage(Context context) {
        synchronized (ClientSupervisor.lock) {
            if (ClientSupervisor.instance == null) {
                ClientSupervisor.instance = new ContextClientSupervisor(context.getApplicationContext());
            }
            return ClientSupervisor.instance;
        }
    }

    @Override
    public int getMinApkVersion() {
        // The minimum APK version is read from Availability.versionCode on each call, not stored
        // per client.
        return Availability.versionCode;
    }
}
