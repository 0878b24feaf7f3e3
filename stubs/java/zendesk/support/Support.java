package zendesk.support;

import android.util.Log;

import zendesk.core.Zendesk;

/**
 * STAND-IN for the Zendesk SDK's {@code zendesk.support.Support} singleton (the Zendesk SDK is not served by
 * any package registry this project can use). Only what the app calls is here: {@link #init(Zendesk)} binds the
 * support module to a {@link Zendesk} instance; like the SDK, an uninitialised instance is logged, not thrown.
 */
public enum Support {
    INSTANCE;

    private Zendesk zendesk;

    public void init(Zendesk zendesk) {
        if (zendesk == null || !zendesk.isInitialized()) {
            Log.e("Support", "Zendesk is not initialised; Support stays unavailable");
        }
        this.zendesk = zendesk;
    }

    public boolean isInitialized() {
        return zendesk != null && zendesk.isInitialized();
    }
}
