package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.FragmentManager;

import com.altarel.mobile.android.rbtplus.ui.RbtPlusApplication;
import com.altarel.mobile.android.rbtplus.ui.StandIn;
import com.altarel.mobile.android.rbtplus.ui.activity.ShowSubscriptionActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import rbtstub.Backend;
import rbtstub.StubServer;

/** J13: the activation (subscription) job, started for a chosen tone as the subscription screens start it. */
@RunWith(RobolectricTestRunner.class)
public class ActivationFragmentTest {
    private static final String MSISDN = "491701234567";
    private static final String[] POPUPS = {"awaitingActivationPopup", "activePopup", "notEligibleForFreeTrialPopup",
            "invalidPartnerPopup", "businessErrorPopup", "generalErrorPopup"};
    private StubServer server;

    @Before
    public void startStandIn() {
        server = StandIn.start();
        StandIn.loadConfig();
        PlaybackState.currentState = null;
        StandIn.login(server, MSISDN);
    }

    @After
    public void stopStandIn() {
        server.stop();
    }

    /** Starts the activation for tone 1002 (and the greeting, if any) on a subscription screen; the tag of the popup it ends with. */
    private static String activate(String greeting) {
        ShowSubscriptionActivity host = Robolectric.buildActivity(ShowSubscriptionActivity.class,
                ShowSubscriptionActivity.createIntent(RbtPlusApplication.instance, "1002")).setup().get();
        FragmentManager fm = host.getSupportFragmentManager();
        ProfileManager.resetSession(); // the stand-in's state was changed behind the app's cached profile
        PlaybackState.currentState = null;
        PlaybackState.fetchState(state -> {
            PlaybackState.replaceRequest(null, greeting);
            SubscribeWithToneFragment.showActivationDialog(fm, "1002");
        }, e -> { throw new AssertionError(e); });
        return StandIn.await(() -> {
            for (String tag : POPUPS) if (fm.findFragmentByTag(tag) != null) return tag;
            return null;
        });
    }

    @Test
    public void paidSubscriptionAppliesTheChosenToneAndGreetingAndShowsTheSuccess() {
        server.approvePayments(MSISDN, 1);
        assertEquals("awaitingActivationPopup", activate("5001"));
        Backend.Subscriber s = server.backend().subscriber(MSISDN);
        assertEquals(Backend.Status.AWAITING_ACTIVATION, s.status);
        assertEquals("1002", s.defaultDetail.toneIds.get(0));
        assertEquals("5001", s.defaultDetail.igtId);
        assertTrue(s.freeTrialUsed);
    }

    @Test
    public void unpaidNotEntitledWrongOperatorAndActiveUsersGetTheirPopups() {
        assertEquals("businessErrorPopup", activate(null));
        server.backend().subscriber(MSISDN).freeTrialUsed = true;
        assertEquals("notEligibleForFreeTrialPopup", activate(null));
        server.setConfig("partnerId", "other");
        assertEquals("invalidPartnerPopup", activate(null));
        server.setConfig("partnerId", "acme");
        server.setStatus(MSISDN, Backend.Status.ACTIVE);
        assertEquals("activePopup", activate(null));
        assertEquals(0, server.payments(MSISDN).size());
    }
}
