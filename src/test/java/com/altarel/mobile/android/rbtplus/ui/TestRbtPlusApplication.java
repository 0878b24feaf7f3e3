package com.altarel.mobile.android.rbtplus.ui;

import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import java.util.Arrays;

/**
 * The application as Android starts it: Android installs the manifest's content providers (Firebase's and
 * WorkManager's initialisers) after attaching the application and before its onCreate. Robolectric 4.18 leaves that
 * out, so this does it the same way, once, and then runs the app's own onCreate. Robolectric picks this class for
 * the manifest's application by its name.
 */
public class TestRbtPlusApplication extends RbtPlusApplication {

    private boolean providersInstalled;

    @Override
    public void onCreate() {
        if (!providersInstalled) {
            providersInstalled = true;
            try {
                ProviderInfo[] providers = getPackageManager()
                        .getPackageInfo(getPackageName(), PackageManager.GET_PROVIDERS).providers;
                Arrays.sort(providers, (a, b) -> b.initOrder - a.initOrder);
                for (ProviderInfo info : providers) {
                    ((ContentProvider) Class.forName(info.name).getDeclaredConstructor().newInstance())
                            .attachInfo(this, info);
                }
            } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        super.onCreate();
    }
}
