package com.pushwoosh;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * STAND-IN for the Pushwoosh SDK's {@code com.pushwoosh.BaseRegistrationReceiver} (the Pushwoosh SDK is not
 * served by any package registry this project can use): the base of the app's receiver of push registration
 * broadcasts. Every broadcast it gets is handed to {@link #onRegisterActionReceive}; a registration carries the
 * push token in the extra REGISTER_EVENT.
 */
public abstract class BaseRegistrationReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        onRegisterActionReceive(context, intent);
    }

    protected abstract void onRegisterActionReceive(Context context, Intent intent);
}
