/*
 * Holds the settings a client connects with: its account, the scopes it asked for, optional APIs
 * and sign-in options. The constructor turns null scopes or APIs into empty collections and merges
 * every optional API's scopes into allRequestedScopes once, up front. The nested Builder fills
 * only part of the settings and hands them to the constructor.
 */
package unnamed;

import android.accounts.Account;
import android.view.View;

import com.google.android.gms.common.api.Scope;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class ClientSettings
{
    public final String callingPackageName;
    public final String clientPackageName;
    public final Map<Api<?>, OptionalApi> optionalApis;

    public final SignInOptions clientOptions;
    /**
     * The constructor never assigns this field, so it stays null until something sets it later.
     */
    public Integer clientSessionId;

    public final Account account;

    //The set of scopes passed in by the client.
    public final Set<Scope> scopes;

    public final boolean useDefaultAccount;

    //All requested scopes,
    //that is a combination of scopes and the optional API's scopes.
    public final Set<Scope> allRequestedScopes;

    public ClientSettings(Account account, Set<Scope> scopes, Map<Api<?>, OptionalApi> optionalApis,
            int gravityForPopups, View viewForPopups, String clientPackageName, String callingPackageName,
            SignInOptions options, boolean default_)
    {
        this.account = account;
        // A null argument becomes the empty set. Otherwise a read-only view is kept, so later
        // changes to the caller's set still show through it.
        this.scopes = scopes == null ? Collections.EMPTY_SET : Collections.unmodifiableSet(scopes);
        // A null map becomes the empty map; a non-null map is kept as given and is not wrapped.
        this.optionalApis = optionalApis == null ? Collections.EMPTY_MAP : optionalApis;
        this.clientPackageName = clientPackageName;
        this.callingPackageName = callingPackageName;
        this.clientOptions = options;

        this.useDefaultAccount = default_;

        // building set with apis allScopes
        final Set<Scope> tempSet = new HashSet<Scope>(this.scopes);
        // Builds the union: with scopes {A} and one optional API holding {A, B}, the HashSet
        // collapses the duplicate and the result is {A, B}.
        for(OptionalApi apis : this.optionalApis.values())
        {
            tempSet.addAll(apis.scopes);
        }
        this.allRequestedScopes = Collections.unmodifiableSet(tempSet);
    }

    public static final class OptionalApi {

        public Set<Scope> scopes;
    }

    public static final class Builder
    {
        public Account account;
        public int sessionId = 0;
        public String clientPackageName;
        public String callingPackageName;
        public CompactSet<Scope> scopes;
        public SignInOptions clientOptions = SignInOptions.DEFAULT;

        public final ClientSettings build()
        {
            // The optional APIs are passed as null, so a built instance has allRequestedScopes
            // equal to scopes. useDefaultAccount is always false on this path.
            return new ClientSettings(this.account, this.scopes, null, this.sessionId, null, this.clientPackageName, this.callingPackageName,
                    this.clientOptions, false);
        }
    }
}
