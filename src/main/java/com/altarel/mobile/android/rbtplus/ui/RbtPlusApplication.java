/*
 * Application entry point that sets up process-wide services in onCreate and exposes them through
 * the static instance field. The shared Volley request queue and image loader are created lazily
 * on first use; enqueueRequest applies a retry policy taken from remote configuration before
 * queuing. It also holds the current subscription step, which other screens read through
 * isSubscribing. Startup wires crash reporting keys, font injection through ViewPump, the
 * analytics tracker with its consent-popup flag, and a fresh AuthManager.
 */
package com.altarel.mobile.android.rbtplus.ui;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.LruCache;

import com.vodafone.android.app.rbt.R;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.Interceptor;
import io.github.inflationx.viewpump.ViewPump;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.http.client.HttpClient;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpProtocolParams;

import unnamed.AnalyticsTracker;
import unnamed.AnalyticsTrackerImpl;
import unnamed.AuthManager;
import com.android.volley.toolbox.BasicNetwork;
import unnamed.CallerSettings;
import unnamed.CrashReporter;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HttpClientStack;
import com.android.volley.toolbox.ImageLoader;
import unnamed.Models;
import unnamed.PlaybackState;
import unnamed.RemoteConfig;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.DefaultRetryPolicy;

/**
 * Main Application class
 */
public class RbtPlusApplication extends Application {

    /**
     * Steps of the subscription flow; each step except NONE carries the screen key used for that
     * step.
     */
    public enum SubscribeStep {
        NONE,
        TUTORIAL("subscribeTutorial"),
        SELECT_IGT("subscribe"),
        SELECT_RBT("subscribeSelectRbt"),
        CONTENT_FIRST("subscribeContentFirst");

        /**
         * Null only for NONE, which uses the no-argument constructor.
         */
        public final String screenKey;

        SubscribeStep() {
            screenKey = null;
        }

        SubscribeStep(String screenKey) {
            this.screenKey = screenKey;
        }
    }

    /**
     * NONE means no subscription flow is in progress, which is what isSubscribing tests.
     */
    public SubscribeStep subscribeStep = SubscribeStep.NONE;

    /**
     * Assigned in onCreate, so it is null until the application has been created.
     */
    public static RbtPlusApplication instance;

    public RequestQueue requestQueue;

    public ImageLoader imageLoader;

    /**
     * Every request gets the same policy: the socket timeout from remote config, one retry and a
     * backoff multiplier of 1.0, with which Volley doubles the timeout for the retry, e.g. 10000
     * ms on the first attempt and 20000 ms on the retry.
     */
    public void enqueueRequest(Request<?> request) {

        int socketTimeoutMillis = (int) RemoteConfig.volleyTimeoutThreshold.get().value;

        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(socketTimeoutMillis, 1, 1.0F);

        request.setRetryPolicy(retryPolicy);

        getRequestQueue().add(request);
    }

    /**
     * Returns a singleton instance of the bitmap loader.
     *
     * @return image loader instance
     */
    public ImageLoader getImageLoader() {

        // Created on first call and reused afterwards; it shares the request queue built by
        // getRequestQueue.
        if (imageLoader == null) {
            imageLoader = new ImageLoader(getRequestQueue(), new ImageLoader.ImageCache() {

                // With the default entry size of one, the cache holds up to 100 bitmaps keyed by
                // URL and evicts the least recently used.
                public final LruCache<String, Bitmap> lruCache = new LruCache<>(100);

                /**
                 * {@inheritDoc}
                 */
                @Override
                public Bitmap getBitmap(String url) {
                    // Returns null on a miss, which makes the ImageLoader fetch the image over the
                    // network.
                    return lruCache.get(url);
                }

                /**
                 * {@inheritDoc}
                 */
                @Override
                public void putBitmap(String url, Bitmap bitmap) {
                    lruCache.put(url, bitmap);
                }
            });
        }

        return imageLoader;
    }

    /**
     * @return an instance of {@link RequestQueue}
     */
    public RequestQueue getRequestQueue() {

        // The queue is built only once; later calls return the same started queue.
        if (requestQueue == null) {
            BasicHttpParams httpParams = new BasicHttpParams();
            // Both the per-route and the total connection limits are 10, so one host can use the
            // whole pool.
            ConnPerRouteBean connPerRoute = new ConnPerRouteBean(10);
            ConnManagerParams.setMaxConnectionsPerRoute(httpParams, connPerRoute);
            ConnManagerParams.setMaxTotalConnections(httpParams, 10);
            // The user agent includes the OS release, device model, build id and the default
            // locale with underscores changed to hyphens, e.g. en_US becomes en-US.
            HttpProtocolParams.setUserAgent(httpParams, "RbtPlus/3.39 (acme) " +
                    "Android/" + android.os.Build.VERSION.RELEASE + " (" + Build.MODEL + "; Build/" + Build.ID + "; " + Locale.getDefault().toString().replace('_', '-') + ")");

            // Cookie and redirect handling.

            httpParams.setParameter(ClientPNames.COOKIE_POLICY, CookiePolicy.BROWSER_COMPATIBILITY);
            // Circular redirects are followed, up to 25 hops, and relative redirect locations are
            // accepted.
            httpParams.setBooleanParameter(ClientPNames.ALLOW_CIRCULAR_REDIRECTS, true);
            httpParams.setIntParameter(ClientPNames.MAX_REDIRECTS, 25);
            httpParams.setBooleanParameter(ClientPNames.REJECT_RELATIVE_REDIRECT, false);

            SchemeRegistry sslSchemeRegistry = new SchemeRegistry();
            // Plain HTTP on port 80 and HTTPS on port 443 use the default socket factories.
            sslSchemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            sslSchemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

            // A thread-safe connection manager is needed because Volley runs requests on several
            // network dispatcher threads sharing this one client.
            ClientConnectionManager connectionManager = new ThreadSafeClientConnManager(httpParams, sslSchemeRegistry);

            HttpClient httpClient = new DefaultHttpClient(connectionManager, httpParams);

            HttpClientStack stack = new HttpClientStack(httpClient);

            // 5 * 1024 * 1024 = 5,242,880 bytes of disk cache under the app cache directory's
            // volley folder.
            final int DEFAULT_MAX_DISK_USAGE_BYTES = 5 * 1024 * 1024;

            File cacheDir = new File(getCacheDir(), "volley");

            int versionCode = 0;

            try {
                String pkgName = getPackageName();
                versionCode = getPackageManager().getPackageInfo(pkgName, 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
            }

            // Build the RequestQueue.

            BasicNetwork network = new BasicNetwork(stack);

            requestQueue = new RequestQueue(new DiskBasedCache(cacheDir, DEFAULT_MAX_DISK_USAGE_BYTES), network);
            // Starting the queue launches its cache and network dispatchers; requests added before
            // start would not be processed.
            requestQueue.start();
        }

        return requestQueue;
    }

    /**
     * True for every step other than NONE.
     */
    public boolean isSubscribing() {
        return subscribeStep != SubscribeStep.NONE;
    }

    /**
     * Besides storing the step, when a playback state exists it makes the last track of that
     * state's list the active track.
     */
    public void setSubscribeStep(SubscribeStep subscribeStep) {
        this.subscribeStep = subscribeStep;
        CallerSettings.CallerSetting currentState = PlaybackState.currentState;
        if (currentState != null) {
            Models.TrackList tracks = currentState.tracks;
            PlaybackState.setActiveTrack(tracks.getTrack(tracks.getTrackCount() - 1));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate() {

        // The superclass call comes first, then the static instance is published so anything that
        // runs later in startup can reach it.
        super.onCreate();

        instance = this;

        // Collection is enabled and each crash is tagged with the device ANDROID_ID plus fixed
        // build type and flavor keys.
        CrashReporter reporter = CrashReporter.getInstance();
        reporter.setCollectionEnabled(true);
        reporter.setCustomKey("Ref ID", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
        reporter.setCustomKey("Build type", "production");
        reporter.setCustomKey("Build flavor", "acme");

        // Calligraphy applies this default font path, and the fontPath attribute overrides it per
        // view.
        String defaultFontPath = getString(R.string.default_font_path);

        ArrayList<CalligraphyInterceptor> interceptors = new ArrayList<>();
        CalligraphyConfig config = new CalligraphyConfig.Builder().setDefaultFontPath(defaultFontPath)
                .setFontAttrId(R.attr.fontPath).build();
        interceptors.add(new CalligraphyInterceptor(config));

        // immutable copy of the interceptor list
        int size = interceptors.size();
        List interceptorList;
        // Only one interceptor is added above, so the singletonList branch is the one taken.
        if (size != 0) {
            if (size != 1) {
                interceptorList = new ArrayList<>(interceptors);
            } else {
                interceptorList = Collections.singletonList(interceptors.get(0));
            }
        } else {
            interceptorList = Collections.emptyList();
        }
        // ViewPump must be initialized here, before any activity inflates views, for the font
        // interceptor to apply.
        ViewPump.Builder viewPump = ViewPump.builder();
        for (Object interceptor : interceptorList) {
            viewPump.addInterceptor((Interceptor) interceptor);
        }
        ViewPump.init(viewPump.build());

        // Publishes the tracker through the static instance field and keeps a local reference for
        // the consent setup below.
        AnalyticsTracker tracker = AnalyticsTracker.instance = new AnalyticsTrackerImpl(this);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean trackingPopupEnabled = getResources().getBoolean(R.bool.tracking_settings_popup_enabled);
        boolean trackingSettingsPopupShown = prefs.getBoolean("trackingSettings.popUp.shown", false);
        boolean userTrackingOptedOut = prefs.getBoolean("analytics.userOptedOut", false);
        // The popup is required if the feature is enabled and has not been shown yet, or if the
        // user opted out; e.g. enabled, already shown and not opted out gives false.
        tracker.setTrackingPopupRequired((trackingPopupEnabled && !trackingSettingsPopupShown) || userTrackingOptedOut);

        // Any existing AuthManager is discarded and replaced with one bound to this application.
        if (AuthManager.instance != null) {
            AuthManager.instance = null;
        }
        AuthManager.instance = new AuthManager(this);
    }

}
