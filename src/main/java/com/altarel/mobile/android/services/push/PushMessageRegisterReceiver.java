/*
 * When a Pushwoosh registration broadcast carries a REGISTER_EVENT extra, its string is handed to
 * Apptentive as the push token and install tracking work is scheduled.
 */
package com.altarel.mobile.android.services.push;

import android.content.Context;
import android.content.Intent;

import com.apptentive.android.sdk.Apptentive;
import com.altarel.mobile.android.analytics.install.InstallTracker;

import com.pushwoosh.BaseRegistrationReceiver;

/**
 * Push message register receiver
 */
public class PushMessageRegisterReceiver extends BaseRegistrationReceiver {
	@Override
	public final void onRegisterActionReceive(Context context, Intent intent) {
		// Null intents and broadcasts without this extra are ignored.
		if (intent != null && intent.hasExtra("REGISTER_EVENT")) {
			Apptentive.setPushNotificationIntegration(Apptentive.PUSH_PROVIDER_APPTENTIVE,
					intent.getExtras().getString("REGISTER_EVENT"));

			InstallTracker.scheduleWork();
		}
	}
}
