/*
 * Reports the device's install attributes and engagement progress to the backend as a background
 * WorkManager job, and sends them again only when they change. recordEngagement and savePushId
 * write values into the "referralSource" preferences and then call scheduleWork, which enqueues a
 * delayed unique run. doWork builds the parameter map from those preferences and device data and
 * compares its hash with the one saved after the last successful report. If the hash differs,
 * doWork sends the map through the application's request queue and blocks on LogEventCallback's
 * future until a response or error arrives. Only a SUCCESS status saves the new hash, so a failed
 * or rejected report is sent again on a later run.
 */
package com.altarel.mobile.android.analytics.install;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.altarel.mobile.android.rbtplus.ui.RbtPlusApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import unnamed.SetResponse;
import unnamed.ProfileUpdateRequest;
import unnamed.ApiUrls;
import unnamed.AuthManager;
import com.android.volley.Response;
import unnamed.CallerSettings;
import androidx.work.ExistingWorkPolicy;
import unnamed.Logger;
import androidx.work.OneTimeWorkRequest;
import unnamed.ProfileManager;
import unnamed.RemoteConfig;
import com.android.volley.VolleyError;
import androidx.concurrent.futures.ResolvableFuture;
import androidx.work.WorkManager;

public class InstallTracker extends Worker {
    /**
     * Elapsed-realtime timestamp of the last enqueue that scheduleWork let through; it is volatile
     * so calls from different threads see the latest value. Because it starts at 0, the first call
     * passes unless it comes within 3 s of boot.
     */
    public static volatile long lastScheduleTime;

    public InstallTracker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Asks for a report 5 s from now, and does nothing until RemoteConfig has a cached config. The
     * unique name with REPLACE keeps at most one pending run. buildParams reads the preferences
     * when the work runs, so a change whose call the 3 s throttle drops is still picked up by the
     * run already queued. Example: calls at 10 s, 12 s and 14 s enqueue at 10 s (due at 15 s),
     * drop 12 s, and at 14 s replace the pending run with one due at 19 s.
     */
    public static void scheduleWork() {
        if (RemoteConfig.cachedConfig == null) {
            return;
        }
        final long elapsedRealtime = SystemClock.elapsedRealtime();
        // Enqueue at most once every 3 seconds
        if (elapsedRealtime - lastScheduleTime > 3000) {
            lastScheduleTime = elapsedRealtime;
            OneTimeWorkRequest.Builder requestBuilder = new OneTimeWorkRequest.Builder(InstallTracker.class);
            requestBuilder.setInitialDelay(5000L, TimeUnit.MILLISECONDS);
            OneTimeWorkRequest request = requestBuilder.build();
            WorkManager.getInstance(RbtPlusApplication.instance.getApplicationContext())
                    .enqueueUniqueWork("install_tracker_work", ExistingWorkPolicy.REPLACE, request);
        }
    }

    /**
     * Runs on WorkManager's background thread. Without a profile or a token the report is
     * anonymous: it goes to the oauth endpoint, and its hash is kept under a separate key from the
     * authenticated one. Logging in later therefore triggers a fresh report even if the anonymous
     * values were already sent.
     */
    @Override
    public Result doWork() {
        synchronized (this) {
            CallerSettings.CallerSetting profile = ProfileManager.instance.getProfile();
            String msisdn = profile != null && AuthManager.instance.hasToken() ? profile.getMsisdn() : null;
            boolean loggedWithMsisdn = msisdn != null;
            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("referralSource", Context.MODE_PRIVATE);
            final Map<String, String> params = buildParams(msisdn, sharedPreferences);
            final int lastLoggedValuesHash = loggedWithMsisdn ? sharedPreferences.getInt("lastLoggedValuesHashWithMsisdn", -1) : sharedPreferences.getInt("lastLoggedValuesHash", -1);
            // Only report when the values changed since the last successful log
            if (lastLoggedValuesHash != params.hashCode()) {
                final String url;
                if (loggedWithMsisdn) {
                    url = ApiUrls.baseUrl + "/authenticated/appInstall/logEvent";
                } else {
                    url = ApiUrls.baseUrl + "/oauth/appInstall/logEvent";
                }
                LogEventCallback callback = new LogEventCallback(params, loggedWithMsisdn);
                // userMsisdn and generation are part of the hashed map but are not sent as event
                // parameters. Keeping generation in the hash means a new RemoteConfig generation
                // forces a resend of otherwise unchanged data.
                Map<String, String> eventParams = new HashMap<>(params);
                eventParams.remove("userMsisdn");
                eventParams.remove("generation");
                ProfileUpdateRequest request = new ProfileUpdateRequest<>(url,
                        SetResponse.SetResult.parser(), callback, callback, eventParams);
                RbtPlusApplication.instance.enqueueRequest(request);
                try {
                    // Blocks this worker thread until one of LogEventCallback's listeners resolves
                    // the future; the HTTP call itself runs through the application's request
                    // queue.
                    return callback.result.get();
                } catch (InterruptedException | ExecutionException e) {
                    Logger.logException(e);
                    Thread.currentThread().interrupt();
                    return Result.failure();
                }
            } else {
                return Result.success();
            }
        }
    }

    /**
     * Collects the values to report: an installation id, OS and device data, the push id, stored
     * utm referral values, fixed app build labels, the install origin, every stored engagement
     * level and the config generation, plus userMsisdn when given. Null and empty values are left
     * out, so a value that appears later changes the map and its hash.
     */
    public final Map<String, String> buildParams(String msisdn, SharedPreferences sharedPreferences) {
        final Map<String, String> params = new HashMap<>();
        String installationId = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        // Fall back to a generated id stored in a file when no usable android id exists
        if (TextUtils.isEmpty(installationId) || "DEFACE".equals(installationId)) {
            // Falls back to a random UUID kept in the app's private files dir. Once the file
            // exists its content is reused on every later run, so the id stays the same until app
            // data is cleared.
            File installationFile = new File(getApplicationContext().getFilesDir(), "INSTALLATION");
            try {
                if (!installationFile.exists()) {
                    createInstallationFile(installationFile);
                }
                // Reads the whole file as UTF-8. Any failure to create or read the file is
                // rethrown unchecked, which ends doWork with an exception.
                try (RandomAccessFile f = new RandomAccessFile(installationFile, "r")) {
                    byte[] bytes = new byte[(int) f.length()];
                    f.readFully(bytes);
                    installationId = new String(bytes, StandardCharsets.UTF_8);
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        putIfNotEmpty(params, "id", installationId);
        putIfNotEmpty(params, "osVersion", Build.VERSION.RELEASE);
        putIfNotEmpty(params, "deviceType", Build.MODEL);
        // The utm values default to an empty string, which putIfNotEmpty skips just as it skips
        // the null default of pushId.
        putIfNotEmpty(params, "pushId", sharedPreferences.getString("pushId", null));
        putIfNotEmpty(params, "referralSource", sharedPreferences.getString("utm_source", ""));
        putIfNotEmpty(params, "referralCampaign", sharedPreferences.getString("utm_campaign", ""));
        putIfNotEmpty(params, "referralMedium", sharedPreferences.getString("utm_medium", ""));
        putIfNotEmpty(params, "appVersion", "3.39");
        putIfNotEmpty(params, "appFlavor", "vfde");
        putIfNotEmpty(params, "appBuildType", "production");
        String preinstall = null;
        try {
            ApplicationInfo applicationInfo = getApplicationContext().getPackageManager().getApplicationInfo(getApplicationContext().getPackageName(), 0);
            // FLAG_UPDATED_SYSTEM_APP is tested first because an updated system app also carries
            // FLAG_SYSTEM. If the package lookup fails, preinstall stays null and the key is
            // omitted.
            preinstall = (applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0 ? "updated_system"
                    : (applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0 ? "system"
                    : "user";
        } catch (PackageManager.NameNotFoundException e) {
            Logger.logException(e);
        }
        putIfNotEmpty(params, "appPreinstall", preinstall);
        final String prefix = "engagement.";
        // Every preference whose key starts with "engagement." is sent under the rest of its key.
        // Example: engagement.engagementNotification = 8000 becomes engagementNotification =
        // "8000".
        for (Map.Entry<String, ?> entry : sharedPreferences.getAll().entrySet()) {
            String key = entry.getKey();
            if (key.startsWith(prefix)) {
                putIfNotEmpty(params, key.substring(prefix.length()), String.valueOf(entry.getValue()));
            }
        }
        putIfNotEmpty(params, "generation", RemoteConfig.installTrackerGeneration.getString());
        if (msisdn != null) {
            params.put("userMsisdn", msisdn);
        }
        return params;
    }

    /**
     * Writes a new UUID as UTF-8. On a write error the partial file is deleted before the
     * exception is rethrown, so the next run generates a new id instead of reading a truncated
     * one.
     */
    public final void createInstallationFile(File file) throws IOException {
        String id = UUID.randomUUID().toString();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(id.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Logger.logException(e);
            file.delete();
            throw e;
        }
    }

    /**
     * Skips null and empty values, so the map never holds an empty string.
     */
    public static void putIfNotEmpty(Map<String, String> params, String key, String value) {
        if (!TextUtils.isEmpty(value)) {
            params.put(key, value);
        }
    }

    /**
     * Stores the highest value reached for each engagement key and requests a report only when it
     * rises. Example: with 2000 stored, recording 1000 leaves it unchanged and schedules nothing,
     * while recording 4000 stores 4000 and calls scheduleWork. A missing key reads as -1, so the
     * first value of 0 or more is always saved.
     */
    public static void recordEngagement(Context context, EngagementSource source) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("referralSource", Context.MODE_PRIVATE);
        String key = "engagement." + source.getEngagementKey();
        int oldValue = sharedPreferences.getInt(key, -1);
        int value = source.getValue();
        // Engagement only moves forward
        if (value > oldValue) {
            sharedPreferences.edit().putInt(key, value).apply();
            InstallTracker.scheduleWork();
        }
    }

    /**
     * Stores the value that buildParams sends as pushId and requests a report. An unchanged id
     * yields the same hash, so that run ends without a request.
     */
    public static void savePushId(String pushId) {
        RbtPlusApplication.instance.getSharedPreferences("referralSource", Context.MODE_PRIVATE).edit()
                .putString("pushId", pushId).apply();
        InstallTracker.scheduleWork();
    }

    /**
     * Bridges Volley's listener callbacks to the future that doWork waits on. It is an inner class
     * so it can reach the worker's application context when saving the hash.
     */
    public final class LogEventCallback implements Response.Listener, Response.ErrorListener {
        public final ResolvableFuture<Result> result = ResolvableFuture.create();
        public final Map<String, String> params;
        public final boolean loggedWithMsisdn;

        public LogEventCallback(Map<String, String> params, boolean loggedWithMsisdn) {
            this.params = params;
            this.loggedWithMsisdn = loggedWithMsisdn;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            // An error resolves the future with failure and saves no hash.
            Logger.logException(error);
            this.result.set(Result.failure());
        }

        @Override
        public void onResponse(Object response) {
            SetResponse.SetResult logEventResult = (SetResponse.SetResult) response;
            // Only a SUCCESS status saves the hash of the full params map under the key for this
            // mode. Any other status still resolves as success for WorkManager, so WorkManager
            // does not retry the work. The unsaved hash then makes the next run send the report
            // again.
            if (logEventResult.status == SetResponse.ResponseStatus.SUCCESS) {
                SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("referralSource", Context.MODE_PRIVATE).edit();
                int hashCode = params.hashCode();
                if (loggedWithMsisdn) {
                    editor.putInt("lastLoggedValuesHashWithMsisdn", hashCode);
                } else {
                    editor.putInt("lastLoggedValuesHash", hashCode);
                }
                editor.apply();
            }
            this.result.set(Result.success());
        }
    }

    /**
     * Supplies a preference key suffix and a numeric level for recordEngagement. Higher values
     * count as further progress, since only increases are stored.
     */
    public interface EngagementSource {
        int getValue();
        String getEngagementKey();
    }
}
