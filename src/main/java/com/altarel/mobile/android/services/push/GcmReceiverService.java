/*
 * Handles incoming push message intents. When the action is the GCM receive action and
 * Apptentive's setPendingPushNotification returns true, it builds and posts a notification that
 * opens SplashActivity. Any other message has its action and extras copied into an intent
 * addressed to the Pushwoosh GCMListenerService and passed to PushForwarder. Whatever the branch
 * or outcome, each start ends by stopping itself for that start id and completing the wakeful
 * intent.
 */
package com.altarel.mobile.android.services.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.apptentive.android.sdk.Apptentive;
import com.google.android.gms.gcm.GcmReceiver;
import com.pushwoosh.GCMListenerService;
import com.altarel.mobile.android.rbtplus.ui.activity.SplashActivity;
import com.vodafone.android.app.rbt.R;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import unnamed.PushForwarder;
import unnamed.Logger;

/**
 * <code>GcmReceiverService</code> is a service to handle incoming GCM messages.
 */
public class GcmReceiverService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind, so the service works only through start
		// commands.
		return null;
	}

	/**
	 * Processes the message received from GCM.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
			String action = intent.getAction();
			Bundle extras = intent.getExtras();

			// Because of short-circuiting, Apptentive is only asked about intents that carry the
			// receive action.
			if ("com.google.android.c2dm.intent.RECEIVE".equals(action)
					&& Apptentive.setPendingPushNotification(intent)) {

				Intent notifyIntent = new Intent(this, SplashActivity.class);
				notifyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				PendingIntent pendingIntent = PendingIntent.getActivity(this,
						0, notifyIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

				String text = extras.getString("gcm.notification.body");

				NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
						.setContentIntent(pendingIntent).setAutoCancel(true)
						.setShowWhen(true)
						.setSmallIcon(R.drawable.pw_notification)
						.setColor(ContextCompat.getColor(this, R.color.notification_icon_color))
						.setContentTitle(getString(R.string.apptentive_notification_title));

				// The public version is built before the body text is added, so on a secure lock
				// screen only the title shows.
				Notification notification = builder
						.setPublicVersion(builder.build())
						.setContentText(text)
						.setStyle(new NotificationCompat.BigTextStyle().bigText(text))
						.build();

				((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(
						R.id.notification_apptentive, notification);

			} else {
				// hand the message on to the Pushwoosh listener service
				Intent msgIntent = new Intent();
				msgIntent.putExtras(extras);
				msgIntent.setAction(action);
				msgIntent.setComponent(new ComponentName(getPackageName(), GCMListenerService.class.getName()));

				PushForwarder.forward(getApplicationContext(), msgIntent);
			}
		} catch (Exception e) {
			Logger.logException(e);
		} finally {
			// stopSelf with the start id stops the service only if no newer start has arrived
			// since this one.
			stopSelf(startId);

			// This runs even after an exception, so the wake lock held for this intent is always
			// released.
			GcmReceiver.completeWakefulIntent(intent);
		}

		return Service.START_NOT_STICKY;
	}
}
