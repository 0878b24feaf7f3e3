package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * STAND-IN for Google Analytics' {@code com.google.android.gms.analytics.CampaignTrackingReceiver}
 * (play-services-analytics is not served by any package registry this project can use). Like the real receiver
 * it takes the Play store's INSTALL_REFERRER broadcast and keeps the campaign referrer for analytics, here in the
 * preferences file {@link #PREFS} under {@link #KEY_REFERRER}; it sends nothing.
 */
public class CampaignTrackingReceiver extends BroadcastReceiver {
    private static final String PREFS = "gaInstallData";
    private static final String KEY_REFERRER = "referrer";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null || !"com.android.vending.INSTALL_REFERRER".equals(intent.getAction())) {
            return;
        }
        String referrer = intent.getStringExtra("referrer");
        if (referrer == null || referrer.isEmpty()) {
            return;
        }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_REFERRER, referrer).apply();
    }
}
