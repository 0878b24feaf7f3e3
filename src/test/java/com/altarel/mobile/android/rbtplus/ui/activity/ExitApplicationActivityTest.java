/*
 * Follows an immediate unsubscribe through to ExitApplicationActivity. With the deactivation mode
 * set to IMMEDIATE, confirming the unsubscribe dialog on AccountAdminActivity deactivates the
 * subscriber on the StubServer and shows the dialogUnsubscribeSuccess fragment. That fragment's
 * positive button starts the exit screen in a cleared new task, and the exit screen finishes as
 * soon as it is set up.
 */
package com.altarel.mobile.android.rbtplus.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.altarel.mobile.android.rbtplus.ui.RbtPlusApplication;
import com.altarel.mobile.android.rbtplus.ui.StandIn;
import com.vodafone.android.app.rbt.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import rbtstub.Backend;
import rbtstub.StubServer;

/** The exit a popup's EXIT button starts (here after an immediate unsubscribe). */
@RunWith(RobolectricTestRunner.class)
public class ExitApplicationActivityTest {
    private static final String MSISDN = "4915112345678";

    @Test
    public void exitButtonRestartsTheExitScreenInAClearedTaskWhichFinishes() {
        StubServer server = StandIn.start();
        server.setStatus(MSISDN, Backend.Status.ACTIVE);
        // The mode is set on the server and loaded into the app before login and before the
        // account screen opens.
        server.setConfig("subscription.deactivation.mode", "IMMEDIATE");
        StandIn.loadConfig();
        StandIn.login(server, MSISDN);
        AccountAdminActivity account = Robolectric.buildActivity(AccountAdminActivity.class,
                AccountAdminActivity.createIntent(RbtPlusApplication.instance)).setup().get();
        // The unsubscribe button is clicked only after it has become visible.
        StandIn.await(() -> account.findViewById(R.id.btn_unsubscribe).isShown());
        ((AlertDialog) StandIn.dialog(account.findViewById(R.id.btn_unsubscribe)::performClick))
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        DialogFragment success = StandIn.await(() ->
                (DialogFragment) account.getSupportFragmentManager().findFragmentByTag("dialogUnsubscribeSuccess"));
        // By the time the success dialog exists, the server already holds the subscriber as
        // DEACTIVATED.
        assertEquals(Backend.Status.DEACTIVATED, server.backend().subscriber(MSISDN).status);
        ((AlertDialog) success.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The exit intent is started after the button click, so it is awaited rather than read
        // once.
        Intent exit = StandIn.await(shadowOf(account)::getNextStartedActivity);
        assertEquals(ExitApplicationActivity.class.getName(), exit.getComponent().getClassName());
        // An exact comparison, so the exit intent carries only CLEAR_TASK and NEW_TASK.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, exit.getFlags());
        assertTrue(Robolectric.buildActivity(ExitApplicationActivity.class, exit).setup().get().isFinishing());
    }
}
