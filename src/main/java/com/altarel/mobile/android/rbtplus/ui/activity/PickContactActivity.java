/*
 * Hosts a ContactPickerFragment that has no container, over a transparent window. Callers build
 * the launching intent with one of two factories, and both store "checks" and "trackingId".
 * newPickIntent takes explicit checks and sets ACTION_PICK. newPickIntentByMode picks checks from
 * a flag and leaves the action empty. onCreate gives up before adding the fragment when "checks"
 * is absent.
 */
package com.altarel.mobile.android.rbtplus.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import unnamed.BaseActivity;
import unnamed.ContactPickerFragment;

public class PickContactActivity extends BaseActivity {

    /**
     * Creates an intent to bring up the pick contact picker.
     * @param context this activity's context
     * @param checks the checks to use with contacts
     * @param trackingId the tracking id of the screen
     * @return the resulting intent
     */
    public static Intent newPickIntent(Context context, int checks, int trackingId) {
        Intent intent = new Intent(context, PickContactActivity.class);
        intent.setAction(Intent.ACTION_PICK);
        intent.putExtra("checks", checks);
        intent.putExtra("trackingId", trackingId);
        return intent;
    }

    public static Intent newPickIntentByMode(Context context, boolean byName, int trackingId) {
        // Only the two check values 7 and 3 come from this factory, chosen by the name-mode flag.
        int checks = byName ? 7 : 3;

        Intent intent = new Intent(context, PickContactActivity.class);
        // The null action is what sets these intents apart from newPickIntent's ACTION_PICK
        // intents.
        intent.setAction(null);
        intent.putExtra("checks", checks);
        intent.putExtra("trackingId", trackingId);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without "checks" the method returns before the window and fragment are set up.
        if (isExtraMissing("checks")) {
            return;
        }

        // The transparent background lets the screen underneath show through, since the activity
        // sets no layout of its own.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        FragmentManager fm = getSupportFragmentManager();

        if (fm.findFragmentByTag("pickContactFragment") == null) {
            ContactPickerFragment contactPickerFragment = new ContactPickerFragment();

            FragmentTransaction transaction = fm.beginTransaction();
            // The fragment is added with a tag only and no container id, so it is placed in no
            // view of this activity.
            transaction.add(contactPickerFragment, "pickContactFragment");
            transaction.commit();
        }
    }

}
