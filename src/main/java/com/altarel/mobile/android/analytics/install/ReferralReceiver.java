/*
 * Handles the Play install-referrer broadcast by forwarding it to Google Analytics when a boolean
 * resource enables that, then URL-decoding the referrer extra and splitting it into key=value
 * pairs. Only the UTM keys are written to the "referralSource" preferences, after which
 * InstallTracker work is scheduled.
 */
package com.altarel.mobile.android.analytics.install;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Pair;

import com.vodafone.android.app.rbt.R;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.Logger;
import com.google.android.gms.analytics.CampaignTrackingReceiver;

/**
 * Handles the INSTALL_REFERRER intent emitted from Google Play.
 * Parses the referrer params and stores the known UTM keys in the
 * "referralSource" preferences.
 */
public class ReferralReceiver extends BroadcastReceiver {

    /**
     * Whitelist for saveReferrerParams; all other referrer keys are dropped.
     */
    private static final String[] utmKeys = {"utm_source", "utm_campaign", "utm_medium", "utm_term", "utm_content"};

    @Override
    public void onReceive(Context context, Intent intent) {

        // Runs before the action check, so every received intent reaches the analytics receiver.
        if (context.getResources().getBoolean(R.bool.google_analytics_enabled)) {
            new CampaignTrackingReceiver().onReceive(context, intent);
        }

        if (intent.getAction().equals("com.android.vending.INSTALL_REFERRER")) {
            final String referrer = intent.getStringExtra("referrer");

            if (!TextUtils.isEmpty(referrer)) {
                try {
                    // The whole string is decoded before splitting, e.g.
                    // "utm_source%3Dplay%26utm_medium%3Dcpc" becomes
                    // "utm_source=play&utm_medium=cpc", so encoded separators inside values also
                    // split.
                    final String decodedRef = URLDecoder.decode(referrer, "UTF-8");
                    final List<Pair<String, String>> pairs = new ArrayList<Pair<String, String>>();
                    final String[] parts = decodedRef.split("&");
                    for (String part : parts) {
                        final String[] pair = part.split("=");
                        // "a=b=c" yields three pieces and "a=" yields one, since split drops
                        // trailing empties, so both are skipped.
                        if (pair.length == 2) {
                            final String key = pair[0].trim();
                            final String value = pair[1].trim();

                            if (!(TextUtils.isEmpty(key) || TextUtils.isEmpty(value))) {
                                pairs.add(Pair.create(key, value));
                            }
                        }
                    }

                    if (!pairs.isEmpty()) {
                        saveReferrerParams(context, pairs);
                    }

                    // Scheduled even when no pairs survive; skipped only on an empty referrer or
                    // an exception.
                    InstallTracker.scheduleWork();
                } catch (Exception e) {
                    Logger.logException(e);
                }
            }
        }
    }

    private static void saveReferrerParams(Context context, List<Pair<String, String>> pairs) {
        final SharedPreferences pref = context.getSharedPreferences("referralSource", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = pref.edit();

        for (Pair<String, String> utm : pairs) {
            // A repeated key keeps its last value, and stored keys absent from this referrer stay
            // unchanged.
            if (Arrays.asList(utmKeys).contains(utm.first)) {
                editor.putString(utm.first, utm.second);
            }
        }

        editor.apply();
    }
}
