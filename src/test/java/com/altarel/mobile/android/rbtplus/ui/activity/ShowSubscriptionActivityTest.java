/*
 * Walks a logged-in user through the subscription offer for tone 1002. The fragment tagged
 * fragment.ShowSubscription loads the tone, and its terms link opens the FAQ content. With one
 * payment approved at the stub, the activation button moves the subscriber to AWAITING_ACTIVATION
 * and shows a popup; confirming the popup leads to Home. setUp loads configuration and clears
 * PlaybackState before logging in, so no tone picked in an earlier test is carried over.
 */
package com.altarel.mobile.android.rbtplus.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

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
import unnamed.PlaybackState;
import unnamed.SubscribeWithToneFragment;

/** The subscription offer for one tone: terms, activation, then Home. */
@RunWith(RobolectricTestRunner.class)
public class ShowSubscriptionActivityTest {
    private static final String MSISDN = "491701234567";
    private StubServer server;

    @Before
    public void startStandIn() {
        server = StandIn.start();
        StandIn.loadConfig();
        PlaybackState.currentState = null;
        StandIn.login(server, MSISDN);
    }

    @Test
    public void showsTheToneAndItsTermsAndActivatingLeadsHome() {
        ShowSubscriptionActivity activity = Robolectric.buildActivity(ShowSubscriptionActivity.class,
                ShowSubscriptionActivity.createIntent(RbtPlusApplication.instance, "1002")).setup().get();
        SubscribeWithToneFragment f = (SubscribeWithToneFragment) activity.getSupportFragmentManager().findFragmentByTag("fragment.ShowSubscription");
        assertEquals("Night Train", StandIn.await(() -> f.tone).getTitle());

        // The terms link is fired through onLinkClick with its key, instead of by tapping a span
        // in the text.
        f.onLinkClick(f.termsText, "TERMSANDCONDITIONS");
        assertEquals(FaqContentActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // One approved payment lets activation go through at the stub. The resulting status is
        // checked once the popup is shown.
        server.approvePayments(MSISDN, 1);
        f.requireView().findViewById(R.id.button_action_activation).performClick();
        DialogFragment popup = StandIn.await(() -> (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("awaitingActivationPopup"));
        assertEquals(Backend.Status.AWAITING_ACTIVATION, server.backend().subscriber(MSISDN).status);
        ((AlertDialog) popup.requireDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Home is started only after the popup's positive button, so the test waits for the
        // started activity.
        Intent home = StandIn.await(() -> shadowOf(activity).getNextStartedActivity());
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
    }
}
