package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import com.altarel.mobile.android.rbtplus.ui.RbtPlusApplication;
import com.altarel.mobile.android.rbtplus.ui.StandIn;
import com.altarel.mobile.android.rbtplus.ui.activity.CallerSettingsActivity;
import com.altarel.mobile.android.rbtplus.ui.activity.DefaultSettingsActivity;
import com.altarel.mobile.android.rbtplus.ui.activity.ShowSubscriptionActivity;
import com.altarel.mobile.android.rbtplus.ui.activity.SubscribeActivity;
import com.altarel.mobile.android.rbtplus.ui.activity.UploadUgcActivity;
import com.vodafone.android.app.rbt.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import rbtstub.Backend;
import rbtstub.StubServer;

/** The activation (subscription) job, started for a chosen tone as the subscription screens start it. */
@RunWith(RobolectricTestRunner.class)
public class ActivationFragmentTest {
    private static final String MSISDN = "491701234567";
    /**
     * These are all the popup tags the activation can end with; activate() returns the first one
     * attached.
     */
    private static final String[] POPUPS = {"awaitingActivationPopup", "activePopup", "notEligibleForFreeTrialPopup",
            "invalidPartnerPopup", "businessErrorPopup", "generalErrorPopup"};
    private StubServer server;

    @Before
    public void startStandIn() {
        server = StandIn.start();
        StandIn.loadConfig();
        // currentState is static, so it is cleared before each test logs in.
        PlaybackState.currentState = null;
        StandIn.login(server, MSISDN);
    }

    /** Starts the activation for tone 1002 (and the greeting, if any) on a subscription screen; the tag of the popup it ends with. */
    private static String activate(String greeting) {
        ShowSubscriptionActivity host = Robolectric.buildActivity(ShowSubscriptionActivity.class,
                ShowSubscriptionActivity.createIntent(RbtPlusApplication.instance, "1002")).setup().get();
        FragmentManager fm = host.getSupportFragmentManager();
        ProfileManager.resetSession(); // the stand-in's state was changed behind the app's cached profile
        PlaybackState.currentState = null;
        // The greeting and the dialog are set up only after the state has been fetched. A fetch
        // error fails the test from inside the callback.
        PlaybackState.fetchState(state -> {
            PlaybackState.replaceRequest(null, greeting);
            SubscribeWithToneFragment.showActivationDialog(fm, "1002");
        }, e -> { throw new AssertionError(e); });
        // The loop returns null while no popup is attached, so await keeps polling until one
        // appears.
        return StandIn.await(() -> {
            for (String tag : POPUPS) if (fm.findFragmentByTag(tag) != null) return tag;
            return null;
        });
    }

    @Test
    public void paidSubscriptionAppliesTheChosenToneAndGreetingAndShowsTheSuccess() {
        // One approved payment lets the paid subscription through.
        server.approvePayments(MSISDN, 1);
        assertEquals("awaitingActivationPopup", activate("5001"));
        Backend.Subscriber s = server.backend().subscriber(MSISDN);
        // The subscriber ends AWAITING_ACTIVATION rather than ACTIVE, matching the
        // awaitingActivationPopup.
        assertEquals(Backend.Status.AWAITING_ACTIVATION, s.status);
        assertEquals("1002", s.defaultDetail.toneIds.get(0));
        assertEquals("5001", s.defaultDetail.igtId);
        // The paid path also marks the free trial as used.
        assertTrue(s.freeTrialUsed);
    }

    @Test
    public void unpaidNotEntitledWrongOperatorAndActiveUsersGetTheirPopups() {
        // With no approved payment, the first activation ends in businessErrorPopup.
        assertEquals("businessErrorPopup", activate(null));
        // Each step changes one thing on the server, so each later call shows the next refusal:
        // trial already used, then a different partnerId, then an already active subscriber.
        server.backend().subscriber(MSISDN).freeTrialUsed = true;
        assertEquals("notEligibleForFreeTrialPopup", activate(null));
        server.setConfig("partnerId", "other");
        assertEquals("invalidPartnerPopup", activate(null));
        server.setConfig("partnerId", "acme");
        server.setStatus(MSISDN, Backend.Status.ACTIVE);
        assertEquals("activePopup", activate(null));
        // None of the refused activations took a payment.
        assertEquals(0, server.payments(MSISDN).size());
    }

    /** The subscription offer and the pending recording: a greeting recorded in the subscribe flow is uploaded on activation and set. */
    @Test
    public void greetingRecordedInTheSubscribeFlowIsOfferedThenUploadedAndSetOnActivation() {
        RbtPlusApplication app = RbtPlusApplication.instance;
        // Puts the app in the subscribe flow at the TUTORIAL step, which is what makes this
        // settings screen lead on to the offer.
        app.setSubscribeStep(RbtPlusApplication.SubscribeStep.TUTORIAL);
        DefaultSettingsActivity settings = Robolectric.buildActivity(DefaultSettingsActivity.class,
                DefaultSettingsActivity.createIntent(app)).setup().get();
        View next = settings.findViewById(R.id.button_action_next);
        // Waits for the playback state to load before pressing anything.
        StandIn.await(() -> PlaybackState.currentState != null);
        settings.findViewById(R.id.settings_igt_button).performClick();
        // The started pick intent is kept so the recording can be returned to settings as its
        // result.
        Intent pick = shadowOf(settings).getNextStartedActivity();
        // the recorder's upload screen: while subscribing it keeps the recording on the phone
        PlaybackController engine = StandIn.recordTone();
        Activity recorder = Robolectric.buildActivity(UploadUgcActivity.class,
                UploadUgcActivity.createIntent(app, true, "Hello callers", null, false)).setup().get();
        StandIn.await(recorder::isFinishing);
        // Clears the shared engine's buffer once the upload screen has finished.
        engine.buffer = null;
        Backend.Subscriber s = server.backend().subscriber(MSISDN);
        // No UGC has reached the server yet, because while subscribing the recording stays on the
        // phone.
        assertTrue(s.ugcs.isEmpty());
        // Hands the recorder's result to settings as the answer to the pick.
        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, shadowOf(recorder).getResultIntent());

        StandIn.await(() -> next.getVisibility() == View.VISIBLE);
        next.performClick();
        Intent offer = shadowOf(settings).getNextStartedActivity();
        assertEquals(SubscribeActivity.class.getName(), offer.getComponent().getClassName());
        SubscribeActivity page = Robolectric.buildActivity(SubscribeActivity.class, offer).setup().get();
        server.approvePayments(MSISDN, 1);
        shadowOf(page.webView).getWebViewClient().shouldOverrideUrlLoading(page.webView, "rbtplus://subscribe");
        // after subscribing, the activation uploads the recording in the background, then sets it
        Intent upload = StandIn.await(() -> shadowOf(page).getNextStartedActivity());
        assertEquals(UploadUgcActivity.class.getName(), upload.getComponent().getClassName());
        Activity uploader = Robolectric.buildActivity(UploadUgcActivity.class, upload).setup().get();
        StandIn.await(uploader::isFinishing);
        // The upload's result is passed back, and only then can the activation set the greeting.
        shadowOf(page).receiveResult(upload, shadowOf(uploader).getResultCode(), shadowOf(uploader).getResultIntent());
        // defaultDetail may still be null, so it is checked before igtId is read.
        StandIn.await(() -> s.defaultDetail != null && s.defaultDetail.igtId != null);
        Backend.Ugc uploaded = s.ugcs.values().iterator().next();
        assertEquals("Hello callers", uploaded.name);
        // The greeting now set is the id the server gave to the upload.
        assertEquals(uploaded.id, s.defaultDetail.igtId);
    }

    /** The same offer from a caller's settings: the page shares the caller's choice, which is set for that caller. */
    @Test
    public void callersToneChosenInTheSubscribeFlowIsSetForThatCallerOnActivation() {
        RbtPlusApplication app = RbtPlusApplication.instance;
        app.setSubscribeStep(RbtPlusApplication.SubscribeStep.TUTORIAL);
        CallerSettingsActivity settings = Robolectric.buildActivity(CallerSettingsActivity.class,
                CallerSettingsActivity.createIntent(app, new ContactTiles.ContactInfo("491702222222", "Ben"))).setup().get();
        StandIn.await(() -> PlaybackState.currentState != null);
        settings.findViewById(R.id.settings_tone_button).performClick();
        // Answers the tone picker with 1002 in a TONE_SELECTED intent.
        shadowOf(settings).receiveResult(shadowOf(settings).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent("com.altarel.mobile.android.rbtplus.TONE_SELECTED").putExtra("selectedTone", "1002"));
        View next = settings.findViewById(R.id.button_action_next);
        StandIn.await(() -> next.getVisibility() == View.VISIBLE);
        next.performClick();
        SubscribeActivity page = Robolectric.buildActivity(SubscribeActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        // Waits until the RbtPlusApp JavaScript interface is registered on the page's WebView; by
        // then the page holds the caller's tone choice.
        StandIn.await(() -> shadowOf(page.webView).getJavascriptInterface("RbtPlusApp"));
        assertEquals(java.util.List.of("1002"), page.contact.toneDetail.toneIds);

        server.approvePayments(MSISDN, 1);
        shadowOf(page.webView).getWebViewClient().shouldOverrideUrlLoading(page.webView, "rbtplus://subscribe");
        Backend.Subscriber s = server.backend().subscriber(MSISDN);
        // Waits until the server holds a setting for this caller, whose name comes from the
        // ContactInfo.
        StandIn.await(() -> s.callers.get("491702222222") != null);
        assertEquals(java.util.List.of("1002"), s.callers.get("491702222222").detail.toneIds);
        assertEquals("Ben", s.callers.get("491702222222").name);
    }
}
