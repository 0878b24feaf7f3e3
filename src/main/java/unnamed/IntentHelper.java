/*
 * Thin static entry point that adds the activation-source extras to an intent by delegating to
 * Logger.addExtras.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

/**
 * Prepares intents that open a screen on the user's behalf: adds the activation-source extras
 * (where the user came from, for the subscription attribution) the same way as the app's deep-link
 * helper. The intent is returned, not started.
 */
public final class IntentHelper {
    private IntentHelper() {
    }

    public static Intent prepareIntent(Intent intent, boolean global, Context context, ContentType source, String sourceInfo) {
        // Same rules as addExtras: a null intent gives null, and the intent passed in is changed
        // and returned.
        return Logger.addExtras(intent, global, context, source, sourceInfo);
    }
}
