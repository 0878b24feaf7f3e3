/*
 * Checks the list of callers that have settings of their own, against the stub server. setUp
 * stores one caller setting for an active, logged-in subscriber. The test opens that caller's
 * settings by tapping its row, then deletes the caller through the confirmation dialog until both
 * the server and the list are empty. Finally it adds a caller through the floating button, where
 * the contact picker's result leads on to the settings screen for the picked contact.
 */
package com.altarel.mobile.android.rbtplus.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.altarel.mobile.android.rbtplus.ui.RbtPlusApplication;
import com.altarel.mobile.android.rbtplus.ui.StandIn;
import com.vodafone.android.app.rbt.R;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import rbtstub.Backend;
import rbtstub.StubServer;
import unnamed.ContactTiles;

/** The callers with settings of their own. */
@RunWith(RobolectricTestRunner.class)
public class CallerListActivityTest {
    private static final String MSISDN = "4915112345678";
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
        Backend.Subscriber s = server.setStatus(MSISDN, Backend.Status.ACTIVE);
        // The caller setting is stored at the server before login, so the list has it to load when
        // the activity opens.
        server.backend().setSetting(s, "caller", Map.of("callerMsisdn", "4917099999999", "callerName", "Anna"));
        StandIn.loadConfig();
        StandIn.login(server, MSISDN);
    }

    @Test
    public void showsTheCallersDeletesOneAndAddsOneThroughTheButton() {
        Activity activity = Robolectric.buildActivity(CallerListActivity.class,
                CallerListActivity.createIntent(RbtPlusApplication.instance)).setup().get();
        ListView list = activity.findViewById(android.R.id.list);
        // The row appears once the list has loaded, and await retries until a first child exists.
        View row = StandIn.await(() -> list.getChildAt(0));
        assertEquals("Anna", ((TextView) row.findViewById(R.id.caller_name)).getText().toString());

        ShadowActivity shadow = shadowOf(activity);
        list.performItemClick(row, 0, 0);
        Intent settings = shadow.getNextStartedActivity();
        assertEquals(CallerSettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals("4917099999999", settings.getStringExtra("callerMsisdn"));

        ((AlertDialog) StandIn.dialog(row.findViewById(R.id.delete_caller)::performClick))
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deletion is checked on both sides: first the server's caller map empties, then the list
        // adapter.
        StandIn.await(() -> server.backend().subscriber(MSISDN).callers.isEmpty());
        StandIn.await(() -> list.getAdapter().getCount() == 0);

        activity.findViewById(R.id.floating_action_button).performClick();
        Intent pick = shadow.getNextStartedActivity();
        assertEquals(PickContactActivity.class.getName(), pick.getComponent().getClassName());
        assertEquals(7, pick.getIntExtra("checks", 0));
        // The picker's answer is fed back directly. A ContactInfo under "contact" makes the list
        // open the settings screen for that contact, carrying its name.
        shadow.receiveResult(pick, Activity.RESULT_OK,
                new Intent().putExtra("contact", new ContactTiles.ContactInfo("4917011111111", "Ben")));
        settings = shadow.getNextStartedActivity();
        assertEquals(CallerSettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals("Ben", settings.getStringExtra("callerName"));
    }
}
