/*
 * Tests the settings screen of one caller. A tone picked for the caller is saved at the stub
 * server together with the contact's name, and deleting the caller there removes the record and
 * closes the screen. caller() reads the server's record for the caller and returns null while none
 * exists.
 */
package com.altarel.mobile.android.rbtplus.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.altarel.mobile.android.rbtplus.ui.RbtPlusApplication;
import com.altarel.mobile.android.rbtplus.ui.StandIn;
import com.vodafone.android.app.rbt.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import rbtstub.Backend;
import rbtstub.StubServer;
import androidx.appcompat.app.AlertDialog;
import android.content.DialogInterface;

import java.util.List;

import unnamed.CallerSettingsFragment;
import unnamed.ContactTiles;

/** The setting of one caller, created, changed and deleted at the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CallerSettingsActivityTest {
    private static final String MSISDN = "491701234567";
    private static final String CALLER = "4917011111111";
    private StubServer server;

    @Before
    public void start() {
        server = StandIn.startSubscriber(MSISDN);
    }

    @Test
    public void theCallersToneIsSavedThenTheCallerDeleted() {
        // Tone "1013" is bought before the screen opens, and the same id comes back below as the
        // picked tone.
        StandIn.buy("1013");
        CallerSettingsActivity a = Robolectric.buildActivity(CallerSettingsActivity.class,
                CallerSettingsActivity.createIntent(RbtPlusApplication.instance, new ContactTiles.ContactInfo(CALLER, "Ben"))).setup().get();
        // Waits until the fragment has loaded its caller info, and only then is the tone button
        // used.
        StandIn.await(() -> ((CallerSettingsFragment) a.getSupportFragmentManager().findFragmentByTag("fragment.callerSettings")).callerInfo);
        a.findViewById(R.id.settings_tone_button).performClick();
        Intent pick = shadowOf(a).getNextStartedActivity();
        // The tone picker's result is supplied directly: the TONE_SELECTED action with the tone id
        // under "selectedTone".
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK,
                new Intent("com.altarel.mobile.android.rbtplus.TONE_SELECTED").putExtra("selectedTone", "1013"));
        // The save creates the server record, so the wait needs both a record and a matching tone
        // list.
        StandIn.await(() -> caller() != null && List.of("1013").equals(caller().detail.toneIds));
        assertEquals("Ben", caller().name);

        // The delete button is pressed only once it is shown on screen.
        StandIn.await(() -> a.findViewById(R.id.settings_delete_button).isShown());
        ((AlertDialog) StandIn.dialog(a.findViewById(R.id.settings_delete_button)::performClick))
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIn.await(a::isFinishing);
        assertEquals(null, caller());
    }

    private Backend.Caller caller() {
        // The lookup holds the backend's monitor, so it never reads the callers map while code
        // holding the same lock is partway through a change.
        synchronized (server.backend()) {
            return server.backend().subscriber(MSISDN).callers.get(CALLER);
        }
    }
}
