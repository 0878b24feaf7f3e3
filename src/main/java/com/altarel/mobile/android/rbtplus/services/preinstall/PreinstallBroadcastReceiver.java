/*
 * Starts the preinstall check after the device boots by enqueueing PreinstallService as unique
 * work that waits for a network connection.
 */
package com.altarel.mobile.android.rbtplus.services.preinstall;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.altarel.mobile.android.rbtplus.ui.RbtPlusApplication;

import java.util.Arrays;
import java.util.List;

import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

public class PreinstallBroadcastReceiver extends BroadcastReceiver {

    /**
     * QUICKBOOT_POWERON is matched alongside the standard boot action; any other action is
     * ignored.
     */
    public static final List<String> BOOT_ACTIONS = Arrays.asList(
            Intent.ACTION_BOOT_COMPLETED,
            "android.intent.action.QUICKBOOT_POWERON"
    );

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (!BOOT_ACTIONS.contains(action)) {
            return;
        }

        RbtPlusApplication.instance.getRequestQueue();

        Constraints.Builder constraintsBuilder = new Constraints.Builder();
        constraintsBuilder.setRequiredNetworkType(NetworkType.CONNECTED);
        Constraints constraints = constraintsBuilder.build();

        OneTimeWorkRequest.Builder requestBuilder = new OneTimeWorkRequest.Builder(PreinstallService.class);
        requestBuilder.setConstraints(constraints);
        OneTimeWorkRequest request = requestBuilder.build();
        // KEEP leaves an already pending preinstall run in place instead of restarting it at each
        // boot, such as one that PreinstallService re-enqueued with a delay.
        WorkManager.getInstance(context).enqueueUniqueWork("preinstall_work", ExistingWorkPolicy.KEEP, request);
    }
}
