package com.google.android.gms.gcm;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.legacy.content.WakefulBroadcastReceiver;

/**
 * STAND-IN for Play services' {@code com.google.android.gms.gcm.GcmReceiver} (play-services-gcm is not served
 * by any package registry this project can use). Like the real receiver it takes the GCM broadcasts
 * (com.google.android.c2dm.intent.RECEIVE) and starts the app's own service for that action while holding a wake
 * lock; the service releases it with {@link #completeWakefulIntent(Intent)} (inherited).
 */
public class GcmReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent serviceIntent = new Intent(intent);
        serviceIntent.setComponent(null);
        serviceIntent.setPackage(context.getPackageName());
        // the broadcast's category (the package) is not in the service's filter
        serviceIntent.removeCategory(context.getPackageName());
        ComponentName started = startWakefulService(context, serviceIntent);
        if (started == null) {
            Log.e("GcmReceiver", "No service of this app handles " + intent.getAction());
        }
        if (isOrderedBroadcast()) {
            setResultCode(started != null ? Activity.RESULT_OK : 500);
        }
    }
}
