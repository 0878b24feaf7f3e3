package com.altarel.mobile.android.rbtplus.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import unnamed.BaseActivity;

/**
 * Helper class to finish all activities and exit application.
 */
public class ExitApplicationActivity extends BaseActivity {

    /**
     * Starts this activity in a cleared task to exit the application.
     *
     * @param context context to create intent
     */
    public static void startExit(final Context context) {
        final Intent intent = new Intent(context, ExitApplicationActivity.class);
        // CLEAR_TASK only takes effect together with NEW_TASK, which is also needed when context
        // is not an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // the task was cleared by the intent flags, finishing this activity leaves none behind
        finish();
    }
}
