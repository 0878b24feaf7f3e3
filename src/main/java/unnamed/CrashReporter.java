/*
 * A lazily created singleton around Firebase Crashlytics, which holds null when no FirebaseApp
 * exists or getting the instance throws. Every method checks for that null, so callers need no
 * checks: setCustomKey then writes to the log, and the other calls do nothing.
 */
package unnamed;

import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * The crash reporter as the app uses it: Firebase Crashlytics, with the custom keys set at start
 * and caught exceptions recorded as non-fatal. When no Firebase app is configured in this build
 * (no Firebase options in the resources), the calls are written to the log instead.
 */
public final class CrashReporter {
    private static final String TAG = "RbtPlusCrash";
    private static CrashReporter instance;

    public final FirebaseCrashlytics crashlytics;

    private CrashReporter(FirebaseCrashlytics crashlytics) {
        this.crashlytics = crashlytics;
    }

    public static synchronized CrashReporter getInstance() {
        // A reporter without Crashlytics is rebuilt on each call, so a FirebaseApp set up later is
        // picked up by the next getInstance.
        if (instance == null || instance.crashlytics == null) {
            FirebaseCrashlytics crashlytics = null;
            try {
                // Crashlytics is requested only when a FirebaseApp exists; a failure while asking
                // is logged and leaves it null.
                if (!FirebaseApp.getApps(com.altarel.mobile.android.rbtplus.ui.RbtPlusApplication.instance).isEmpty()) {
                    crashlytics = FirebaseCrashlytics.getInstance();
                }
            } catch (RuntimeException e) {
                Log.w(TAG, "crash reporting not available", e);
            }
            instance = new CrashReporter(crashlytics);
        }
        return instance;
    }

    public void setCollectionEnabled(boolean enabled) {
        if (crashlytics != null) {
            crashlytics.setCrashlyticsCollectionEnabled(enabled);
        }
    }

    public void setCustomKey(String key, String value) {
        if (crashlytics != null) {
            // A null value is sent as an empty string.
            crashlytics.setCustomKey(key, value == null ? "" : value);
        } else {
            Log.i(TAG, key + "=" + value);
        }
    }

    public void recordException(Throwable e) {
        if (crashlytics != null) {
            crashlytics.recordException(e);
        }
    }
}
