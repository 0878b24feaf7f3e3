package com.altarel.mobile.android.rbtplus.ui;

import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.Resources;

import com.vodafone.android.app.rbt.R;

import java.util.Arrays;

/**
 * The application as Android starts it: Android installs the manifest's content providers (Firebase's and
 * WorkManager's initialisers) after attaching the application and before its onCreate. Robolectric 4.18 leaves that
 * out, so this does it the same way, once, and then runs the app's own onCreate. Robolectric picks this class for
 * the manifest's application by its name, and ends it after each test. With -Drbtstub.port=N its setting entry_url_default (which
 * ApiUrls.init() reads at each start-up) names the stand-in on that port.
 */
public class TestRbtPlusApplication extends RbtPlusApplication {

    /**
     * Set on the first onCreate, so a repeated onCreate, as in RbtPlusApplicationTest, neither
     * clears statics again nor attaches providers twice.
     */
    private boolean providersInstalled;
    /**
     * Built on first use and then returned on every later call.
     */
    private Resources standInResources;

    @Override
    public Resources getResources() {
        Resources base = super.getResources();
        // 8089 is the port in the default URL; when the property is absent or equals it, the real
        // resources are returned unchanged.
        if (Integer.getInteger("rbtstub.port", 8089) == 8089) {
            return base;
        }
        if (standInResources == null) {
            // Example: with -Drbtstub.port=9000, ":8089/" in the URL becomes ":9000/"; a URL
            // without ":8089/" stays as it was.
            String url = base.getString(R.string.entry_url_default).replace(":8089/", ":" + Integer.getInteger("rbtstub.port") + "/");
            // Only getString(int) is overridden, so other ways of reading this string still return
            // the original text.
            standInResources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                @Override
                public String getString(int id) {
                    return id == R.string.entry_url_default ? url : super.getString(id);
                }
            };
        }
        return standInResources;
    }

    @Override
    public void onCreate() {
        if (!providersInstalled) {
            providersInstalled = true;
            // the app's process name, which Android sets and Robolectric leaves out (WorkManager works only in that process)
            getApplicationInfo().processName = getPackageName();
            // A new process has no profile cache yet; Robolectric keeps it (and fetches left waiting) from the test before.
            unnamed.ProfileManager p = unnamed.ProfileManager.instance;
            p.profile = null;
            p.pendingFetch = null;
            p.handler = null;
            p.merger = null;
            p.awaitingActivation = p.installTracked = false;
            p.pendingRequests = p.requestCount = p.rejectedCount = 0;
            p.queuedCallbacks.clear();
            p.listeners.clear();
            // nor a subscribe-flow selection or queued track
            unnamed.PlaybackState.currentState = null;
            unnamed.PlaybackState.currentTrack = null;
            // and it reads the remote config from its own preferences (empty until the config is loaded)
            unnamed.RemoteConfig.cachedConfig = null;
            // Each setting is marked as not loaded, so it is read again from this application's
            // preferences.
            unnamed.RemoteConfig.allSettings.forEach(setting -> setting.loaded = false);
            try {
                // Robolectric keeps static state between tests: androidx.startup (which runs each initialiser once) and
                // WorkManager would stay bound to the first test's application, its preferences and its database.
                for (String f : new String[] {"androidx.startup.AppInitializer.sInstance", "androidx.work.impl.WorkManagerImpl.sDefaultInstance",
                        "androidx.work.impl.WorkManagerImpl.sDelegatedInstance", "androidx.work.impl.constraints.trackers.Trackers.sInstance"}) {
                    // Each entry is split at its last dot into a class name and a field name; the
                    // fields are static, hence set(null, null).
                    java.lang.reflect.Field field = Class.forName(f.substring(0, f.lastIndexOf('.'))).getDeclaredField(f.substring(f.lastIndexOf('.') + 1));
                    field.setAccessible(true);
                    field.set(null, null);
                }
                ProviderInfo[] providers = getPackageManager()
                        .getPackageInfo(getPackageName(), PackageManager.GET_PROVIDERS).providers;
                // Higher initOrder comes first; for example, a provider with 100 is attached
                // before one with 0.
                Arrays.sort(providers, (a, b) -> b.initOrder - a.initOrder);
                for (ProviderInfo info : providers) {
                    ((ContentProvider) Class.forName(info.name).getDeclaredConstructor().newInstance())
                            .attachInfo(this, info);
                }
            } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
                // A missing class, field or package stops the application's start with an
                // unchecked exception.
                throw new IllegalStateException(e);
            }
        }
        // Runs on every onCreate, and on the first one only after the providers are in place.
        super.onCreate();
    }

    /**
     * Robolectric ends the test's application after the test, but keeps the process: the main looper and the app's
     * statics (ProfileManager, AuthManager.instance) go on into the next test. So the application's request queue
     * ends with it, as with the process on a phone: its requests are cancelled (a reply already on its way to the main
     * looper is then dropped) and its threads stop, so that no reply or login of this test reaches the next one. The
     * stand-ins that the test started stop too.
     */
    @Override
    public void onTerminate() {
        if (requestQueue != null) {
            // The filter accepts every request, so nothing queued by this test stays pending.
            requestQueue.cancelAll(request -> true);
            requestQueue.stop();
        }
        StandIn.running.forEach(rbtstub.StubServer::stop);
        StandIn.running.clear();
        super.onTerminate();
    }
}
