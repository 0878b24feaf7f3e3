package com.pushwoosh;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.legacy.content.WakefulBroadcastReceiver;

/**
 * STAND-IN for the Pushwoosh SDK's {@code com.pushwoosh.GCMListenerService} (the Pushwoosh SDK is not served by
 * any package registry this project can use). The app forwards every push message that is not Apptentive's to
 * this service; the stand-in only releases the wake lock the forward took and stops.
 */
public class GCMListenerService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            WakefulBroadcastReceiver.completeWakefulIntent(intent);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }
}
