package zendesk.core;

import android.content.Context;

/**
 * STAND-IN for the Zendesk SDK's {@code zendesk.core.Zendesk} singleton (the Zendesk SDK is not served by any
 * package registry this project can use). Only what the app calls is here: it keeps the account settings given
 * to {@link #init}; it talks to no server, so {@link #setIdentity} has no one to tell the identity.
 */
public enum Zendesk {
    INSTANCE;

    private Context context;
    private String zendeskUrl;
    private String applicationId;
    private String oauthClientId;

    /** Stores the account settings; the instance counts as initialised once all of them are non-empty. */
    public void init(Context context, String zendeskUrl, String applicationId, String oauthClientId) {
        this.context = context == null ? null : context.getApplicationContext();
        this.zendeskUrl = zendeskUrl;
        this.applicationId = applicationId;
        this.oauthClientId = oauthClientId;
    }

    public boolean isInitialized() {
        return context != null && notEmpty(zendeskUrl) && notEmpty(applicationId) && notEmpty(oauthClientId);
    }

    /**
     * The body is empty in this stub, whereas the SDK keeps the identity for later requests.
     */
    public void setIdentity(Identity identity) {
    }

    public String getZendeskUrl() {
        return zendeskUrl;
    }

    private static boolean notEmpty(String s) {
        return s != null && !s.isEmpty();
    }
}
