/*
 * Runs the preinstall flow as a WorkManager job. It fetches the remote client config, waits out a
 * cool down measured from a stored setup date, then posts a one-time notification that opens the
 * splash screen. Each step reached is recorded through InstallTracker.recordEngagement. The
 * outcome is folded into one reschedule value that decides whether the worker re-enqueues itself,
 * shows the notification or stops. ConfigFetchCallback hands the network result to the blocked
 * worker thread, and PreinstallStep supplies the ordered progress values.
 */
package com.altarel.mobile.android.rbtplus.services.preinstall;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.util.Base64;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.altarel.mobile.android.analytics.install.InstallTracker;
import com.altarel.mobile.android.rbtplus.ui.RbtPlusApplication;
import com.altarel.mobile.android.rbtplus.ui.activity.SplashActivity;
import com.vodafone.android.app.rbt.R;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;

import unnamed.AnalyticsTracker;
import unnamed.ApiUrls;
import unnamed.AuthManager;
import com.android.volley.Request;
import com.android.volley.Response;
import unnamed.AuthenticatedProtobufRequest;
import androidx.core.content.ContextCompat;
import androidx.work.ExistingWorkPolicy;
import unnamed.Logger;
import androidx.core.app.NotificationCompat;
import androidx.work.OneTimeWorkRequest;
import unnamed.RemoteConfig;
import unnamed.RemoteConfigResponse;
import com.android.volley.VolleyError;
import androidx.work.WorkManager;

public class PreinstallService extends Worker {

    public PreinstallService(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Always returns success: a retry happens by enqueueing a new delayed run, not through
     * WorkManager's retry.
     */
    @Override
    public Result doWork() {
        final Context context = getApplicationContext();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Once the shown flag is set, the flow only records HOME_SCREEN_ALREADY_SHOWN. At 7000
        // that step is stored only while no higher step, such as NOTIFICATION_SHOWN at 8000, has
        // been recorded.
        if (!sharedPreferences.getBoolean("preInstall.notification.shown", false)) {
            // > 0: run again at that time, 0: show the notification, -1: nothing to do
            long reschedule = -1;

            final long now = System.currentTimeMillis();

            InstallTracker.recordEngagement(context, PreinstallStep.FETCHING_CLIENT_CONFIG);

            ApiUrls.isEnabled();
            ConfigFetchCallback configFetchCallback = new ConfigFetchCallback();
            AuthenticatedProtobufRequest request =
                    new AuthenticatedProtobufRequest<>(
                            Request.Method.GET,
                            ApiUrls.baseUrl + "/config/client/default",
                            RemoteConfigResponse.ConfigPayload.parser(),
                            configFetchCallback,
                            configFetchCallback);
            RbtPlusApplication.instance.enqueueRequest(request);
            boolean configFetched;
            try {
                // Waits up to 60 s for ConfigFetchCallback to hand over the outcome. A timeout
                // yields null and counts as a failed fetch, so the run is pushed back one day.
                Boolean polledResult = configFetchCallback.queue.poll(60, TimeUnit.SECONDS);
                configFetched = polledResult != null ? polledResult : false;
            } catch (InterruptedException e) {
                Logger.logException(e);
                Thread.currentThread().interrupt();
                configFetched = false;
            }

            if (!configFetched) {
                reschedule = now + DateUtils.DAY_IN_MILLIS;
            } else {
                InstallTracker.recordEngagement(context, PreinstallStep.CONFIG_RECEIVED);

                // Requests an install report so the progress recorded so far is sent; scheduleWork
                // does nothing while RemoteConfig has no cached config.
                InstallTracker.scheduleWork();

                final RemoteConfig.DurationSetting waitTime;
                final String setupKey;
                // From Android Q on, or without the phone state permission, no subscriber id is
                // read. The setup date is written only if absent, so the cool down counts from the
                // first run that reached this branch.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || !Logger.hasPhoneStatePermission(context)) {
                    setupKey = "preInstall.setup.date.noPermission";
                    waitTime = RemoteConfig.preinstallWaitTimeBeforeNotificationCannotCheckSimCard;
                    if (!sharedPreferences.contains(setupKey)) {
                        sharedPreferences.edit()
                                .putLong(setupKey, now)
                                .apply();
                    }
                    InstallTracker.recordEngagement(context, PreinstallStep.COOL_DOWN_WITHOUT_SUBSCRIBER_ID);
                } else {
                    InstallTracker.recordEngagement(context, PreinstallStep.READ_PHONE_STATE_PERMISSION_GRANTED);
                    final String subscriberId = AuthManager.getSimSubscriberId(context);
                    // Without a subscriber id no cool down is measured: the run is retried at the
                    // time the no-subscriber wait returns. waitTime stays null, so no notification
                    // can be chosen this run.
                    if (subscriberId == null) {
                        reschedule = RemoteConfig.preinstallWaitTimeNoSubscriberId.getDuration().waitUntil(now);
                        waitTime = null;
                        setupKey = null;
                    } else {
                        InstallTracker.recordEngagement(context, PreinstallStep.COOL_DOWN_WITH_SUBSCRIBER_ID);
                        String subscriberIdHash;
                        try {
                            MessageDigest digest = MessageDigest.getInstance("SHA-256");
                            // Only a Base64 SHA-256 hash of the subscriber id is stored and
                            // compared.
                            subscriberIdHash = Base64.encodeToString(digest.digest(subscriberId.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
                        } catch (NoSuchAlgorithmException e) {
                            Logger.logException(e);
                            subscriberIdHash = null;
                        }

                        // If hashing is unavailable, reschedule -1 ends the flow without a new
                        // run, and only the next boot enqueues it again.
                        if (subscriberIdHash == null) {
                            reschedule = -1;
                            waitTime = null;
                            setupKey = null;
                        } else {
                            setupKey = "preInstall.setup.date";
                            waitTime = RemoteConfig.preinstallWaitTimeBeforeNotification;

                            // A different SIM restarts the cool down
                            if (!subscriberIdHash.equals(sharedPreferences.getString("preInstall.subscriber.id", null))) {
                                sharedPreferences.edit()
                                        .putString("preInstall.subscriber.id", subscriberIdHash)
                                        .putLong("preInstall.setup.date", now)
                                        .apply();
                            }
                        }
                    }
                }

                if (waitTime != null) {
                    // A missing setup date reads as 0. Example: if waitUntil returns a time two
                    // hours after now, remaining is two hours and the run is re-enqueued for then.
                    // Once the returned time is at or before now, the shown flag is set and
                    // reschedule becomes 0, which selects the notification.
                    long setupDate = sharedPreferences.getLong(setupKey, 0L);
                    reschedule = waitTime.getDuration().waitUntil(setupDate);
                    final long remaining = reschedule - now;

                    if (remaining <= 0) {
                        InstallTracker.recordEngagement(context, PreinstallStep.SUFFICIENT_INCOMING_CALLS_CHECK_SKIPPED);
                        // The flag is saved before the notification is built. If the title or text
                        // turns out empty, the notification is therefore never attempted again.
                        sharedPreferences.edit()
                                .putBoolean("preInstall.notification.shown", true)
                                .apply();
                        reschedule = 0L;
                    }
                }
            }

            if (reschedule > 0) {
                // Recomputed against the current clock because the config fetch may have taken up
                // to 60 s. A time already passed becomes a 2 ms delay, so the work is still
                // enqueued.
                long toGo = reschedule - System.currentTimeMillis();
                if (toGo <= 0) {
                    toGo = 2;
                }
                OneTimeWorkRequest.Builder requestBuilder = new OneTimeWorkRequest.Builder(PreinstallService.class);
                requestBuilder.setInitialDelay(toGo, TimeUnit.MILLISECONDS);
                OneTimeWorkRequest workRequest = requestBuilder.build();
                // REPLACE under the same unique name as the boot receiver's work keeps a single
                // pending preinstall run, the latest one computed.
                WorkManager.getInstance(RbtPlusApplication.instance.getApplicationContext())
                        .enqueueUniqueWork("preinstall_work", ExistingWorkPolicy.REPLACE, workRequest);
            } else if (reschedule == 0) {
                String title = RemoteConfig.preinstallNotificationTitle.getString();
                String text = RemoteConfig.preinstallNotificationText.getString();
                String longText = RemoteConfig.preinstallNotificationLongText.getString();
                // Title and text come from the fetched remote config. The notification needs both,
                // while the long text is optional.
                if (!title.isEmpty() && !text.isEmpty()) {
                    Intent intent = new Intent(context, SplashActivity.class);
                    intent.setAction("com.altarel.mobile.android.rbtplus.PREINSTALL_NOTIFICATION");
                    // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later.
                    // FLAG_UPDATE_CURRENT refreshes an existing intent for request code 0.
                    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    // The channel is created before building because the builder refers to it by
                    // id.
                    Logger.createNotificationChannel(context, "rbtplus.notification.channel.default", context.getString(R.string.notification_channel_name_default));
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "rbtplus.notification.channel.default");
                    builder.setContentIntent(pendingIntent);
                    builder.setAutoCancel(true);
                    builder.setShowWhen(false);
                    builder.setSmallIcon(R.drawable.pw_notification);
                    builder.setColor(ContextCompat.getColor(context, R.color.notification_icon_color));
                    builder.setContentTitle(title);
                    builder.setContentText(text);
                    if (!longText.isEmpty()) {
                        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                        // The short text becomes the summary of the expanded notification
                        bigTextStyle.setSummaryText(text);
                        bigTextStyle.bigText(longText);
                        builder.setStyle(bigTextStyle);
                    }

                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.notify(R.id.notification_pre_install, builder.build());
                    InstallTracker.recordEngagement(context, PreinstallStep.NOTIFICATION_SHOWN);

                    if (AnalyticsTracker.getInstance().isEnabled()) {
                        AnalyticsTracker.getInstance().trackEvent(null, getApplicationContext().getString(R.string.tracker_preinstall_notification));
                    }

                    AnalyticsTracker tracker = AnalyticsTracker.getInstance();
                    tracker.trackEvent(R.string.tracker_preinstall_notification_show_event);
                }
            }
        } else {
            InstallTracker.recordEngagement(context, PreinstallStep.HOME_SCREEN_ALREADY_SHOWN);
        }
        return Result.success();
    }

    /**
     * Carries the config fetch outcome from the request queue's listener to the worker blocked in
     * poll. A SynchronousQueue holds no element, so postResult waits up to 1 s for the taker. If
     * the worker already gave up after 60 s, the offer times out and the result is dropped. On
     * success the payload is applied to RemoteConfig before the worker is released, so the worker
     * reads the new values.
     */
    public static class ConfigFetchCallback implements Response.Listener, Response.ErrorListener {
        public final SynchronousQueue<Boolean> queue = new SynchronousQueue<>();

        public ConfigFetchCallback() {}

        public final void postResult(boolean result) {
            try {
                queue.offer(result, 1, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Logger.logException(e);
                Thread.currentThread().interrupt();
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            postResult(false);
        }

        @Override
        public void onResponse(Object response) {
            final RemoteConfigResponse.ConfigPayload payload = (RemoteConfigResponse.ConfigPayload) response;
            RemoteConfig.updateConfig(payload);
            postResult(true);
        }
    }

    /**
     * Progress levels that all share the key engagementNotification, so the preference holds the
     * furthest step reached and InstallTracker reports it under that name. Recording a lower step
     * after a higher one changes nothing.
     */
    public enum PreinstallStep implements InstallTracker.EngagementSource {
        FETCHING_CLIENT_CONFIG              (1000),
        CONFIG_RECEIVED                     (2000),
        COOL_DOWN_WITHOUT_SUBSCRIBER_ID     (3500),
        READ_PHONE_STATE_PERMISSION_GRANTED (3900),
        COOL_DOWN_WITH_SUBSCRIBER_ID        (4000),
        SUFFICIENT_INCOMING_CALLS_CHECK_SKIPPED(5700),
        HOME_SCREEN_ALREADY_SHOWN           (7000),
        NOTIFICATION_SHOWN                  (8000),
        NOTIFICATION_CLICKED                (8100);

        public final int value;

        PreinstallStep(int value) {
            this.value = value;
        }

        @Override
        public int getValue() {
            return value;
        }

        @Override
        public String getEngagementKey() {
            return "engagementNotification";
        }

    }
}
