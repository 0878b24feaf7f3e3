/*
 * Checks OnboardingFlowAuthenticationActivity opened with the REGISTER action and a tone id. It
 * must log in through the server's header-enrichment number, subscribe, and leave a purchase of
 * that tone. Opened again with the same intent, it must offer the subscription screen for that
 * tone.
 */
package com.altarel.mobile.android.rbtplus.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.altarel.mobile.android.rbtplus.ui.RbtPlusApplication;
import com.altarel.mobile.android.rbtplus.ui.StandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import rbtstub.Backend;
import rbtstub.StubServer;

/** Login when no token is stored, then the subscription for the chosen tone. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingFlowAuthenticationActivityTest {
    private static final String MSISDN = "491701234567";
    private StubServer server;

    @Before
    public void startStandIn() {
        server = StandIn.start();
        StandIn.loadConfig();
    }

    @Test
    public void logsInThenSubscribesWithTheChosenToneAndLaterOpensTheOffer() {
        server.setHeaderEnrichmentMsisdn(MSISDN);
        server.approvePayments(MSISDN, 1);
        Intent intent = OnboardingFlowAuthenticationActivity.newIntent(RbtPlusApplication.instance,
                "com.altarel.mobile.android.rbtplus.REGISTER", "1002");
        Robolectric.buildActivity(OnboardingFlowAuthenticationActivity.class, intent).setup();
        // The subscriber exists only once the flow has created it, so the lambda checks for null
        // before reading the status.
        StandIn.await(() -> server.backend().subscriber(MSISDN) != null
                && server.backend().subscriber(MSISDN).status == Backend.Status.AWAITING_ACTIVATION);
        assertEquals("1002", server.backend().subscriber(MSISDN).purchases.get(0).rbtId());

        // The second run has a stored login, so it goes straight to ShowSubscriptionActivity with
        // the same tone id.
        OnboardingFlowAuthenticationActivity again = Robolectric.buildActivity(OnboardingFlowAuthenticationActivity.class, intent).setup().get();
        Intent offer = shadowOf(again).getNextStartedActivity();
        assertEquals(ShowSubscriptionActivity.class.getName(), offer.getComponent().getClassName());
        assertEquals("1002", offer.getStringExtra("toneId"));
    }
}
