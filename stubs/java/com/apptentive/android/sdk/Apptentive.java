/*
 * Keeps the push provider, token and last claimed payload in static fields, all read and written
 * under the class lock; a message is claimed only when its extras contain "apptentive", and a null
 * payload is kept as an empty string.
 */
package com.apptentive.android.sdk;

import android.content.Intent;
import android.os.Bundle;

/**
 * STAND-IN for the Apptentive SDK's {@code com.apptentive.android.sdk.Apptentive} (the Apptentive SDK is not
 * served by any package registry this project can use). Only what the app calls is here: the push integration
 * (provider and token) and the check that claims a push message as Apptentive's. It talks to no server.
 */
public final class Apptentive {
    /** Apptentive's own push provider, as passed to {@link #setPushNotificationIntegration(int, String)}. */
    public static final int PUSH_PROVIDER_APPTENTIVE = 0;

    /** The extra under which an Apptentive push message carries its payload. */
    private static final String PUSH_EXTRA_KEY = "apptentive";

    private static int pushProvider = -1;
    private static String pushToken;
    private static String pendingPushData;

    private Apptentive() {
    }

    /** Registers the device's push token with the given provider. */
    public static synchronized void setPushNotificationIntegration(int pushProvider, String token) {
        Apptentive.pushProvider = pushProvider;
        Apptentive.pushToken = token;
    }

    /**
     * Claims a push message: returns true, and keeps the payload for the next launch, only when the intent carries
     * the Apptentive extra; any other message is left to the caller.
     */
    public static synchronized boolean setPendingPushNotification(Intent intent) {
        if (intent == null) {
            return false;
        }
        Bundle extras = intent.getExtras();
        if (extras == null || !extras.containsKey(PUSH_EXTRA_KEY)) {
            return false;
        }
        Object data = extras.get(PUSH_EXTRA_KEY);
        pendingPushData = data == null ? "" : String.valueOf(data);
        return true;
    }

    public static synchronized int getPushProvider() {
        return pushProvider;
    }

    public static synchronized String getPushToken() {
        return pushToken;
    }

    /** The payload of the last claimed push message, or null. */
    public static synchronized String getPendingPushData() {
        return pendingPushData;
    }
}
