/*
 * Drives the home screen against a StubServer that setUp fills with an active subscriber, one
 * stored caller setting, two remote-config tile sections and a matching phonebook entry. Each test
 * does any extra server setup first and then calls home(), because home() is where the config is
 * loaded and the login happens. tile() then waits for a placeholder to be bound before anything is
 * clicked. A click is checked by the class of the next started activity, by a result fed back to
 * the home screen, or by a field on the backend subscriber.
 */
package com.altarel.mobile.android.rbtplus.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.altarel.mobile.android.rbtplus.ui.Phonebook;
import com.altarel.mobile.android.rbtplus.ui.RbtPlusApplication;
import com.altarel.mobile.android.rbtplus.ui.StandIn;
import com.vodafone.android.app.rbt.R;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import rbtstub.Backend;
import rbtstub.StubServer;
import unnamed.CallerTileHolder;
import unnamed.Models;

/** The home screen, its tiles and what it does with their results. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    private static final String MSISDN = "4915112345678";
    private StubServer server;
    private Backend.Subscriber subscriber;

    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
        subscriber = server.setStatus(MSISDN, Backend.Status.ACTIVE);
        // Stores one caller on the subscriber. The first tile of section 1 must show this caller's
        // name.
        server.backend().setSetting(subscriber, "caller", Map.of("callerMsisdn", "491701234567", "callerName", "Anna"));
        // The indices passed to tile() follow these semicolon lists. In section 1, 0 is the recent
        // caller, 1 the default settings and 2 the caller list. In section 2, 0 is the promotion,
        // 1 the contact picker, 2 record-and-assign, 3 the library, 4 shout-out and 5 the group
        // list.
        server.setConfig("homepage.tiles.section1", "RECENT_CALLER;DEFAULT_SETTINGS;CALLER_LIST");
        server.setConfig("homepage.tiles.section2", "PROMOTION(home,pick=first);CONTACT_PICKER;RECORD_UGC_AND_ASSIGN;RBT_LIBRARY;SHOUT_OUT;GROUP_LIST");
        // The contact's number is the stored caller's number written in local form, and the read
        // permission lets the home screen look it up.
        Phonebook.add("Anna", "0170 1234567");
        shadowOf(RbtPlusApplication.instance).grantPermissions(Manifest.permission.READ_CONTACTS);
    }

    /**
     * Config loading and login are kept out of setUp, so a test can change config or flags first
     * and still have them picked up.
     */
    private HomeActivity home() {
        StandIn.loadConfig();
        StandIn.login(server, MSISDN);
        return Robolectric.buildActivity(HomeActivity.class, HomeActivity.createIntent(RbtPlusApplication.instance)).setup().get();
    }

    /** The n-th placeholder of a tile section, once its tile is bound. */
    private static ViewGroup tile(HomeActivity home, int section, int n) {
        // The lambda yields null while the section view is missing or the placeholder has no child
        // yet. What comes back is therefore a placeholder with its tile already inflated.
        return StandIn.await(() -> {
            ViewGroup tiles = home.findViewById(section);
            ViewGroup placeholder = tiles == null ? null : (ViewGroup) tiles.getChildAt(n);
            return placeholder != null && placeholder.getChildCount() > 0 ? placeholder : null;
        });
    }

    /**
     * Takes the next intent from the shadow's queue, so each call sees what the latest click
     * started. If nothing was started, the call fails with a NullPointerException.
     */
    private static String opened(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void tilesComeFromTheProfileAndContactsAndOpenTheirScreens() {
        HomeActivity home = home();
        View anna = tile(home, R.id.homeTiles1, 0).getChildAt(0);
        assertEquals("Anna", ((TextView) anna.findViewById(R.id.layout_setting_textViewName)).getText().toString());
        anna.performClick();
        assertEquals(CallerSettingsActivity.class.getName(), opened(home));

        tile(home, R.id.homeTiles1, 1).getChildAt(0).performClick();
        assertEquals(DefaultSettingsActivity.class.getName(), opened(home));

        ViewGroup promotion = tile(home, R.id.homeTiles2, 0);
        // The promotion title is filled in after the tile is bound, so the test waits for
        // non-empty text before comparing.
        StandIn.await(() -> ((TextView) promotion.findViewById(R.id.title)).getText().length() > 0);
        assertEquals("Summer hits", ((TextView) promotion.findViewById(R.id.title)).getText().toString());
        promotion.getChildAt(0).performClick();
        assertEquals(ShopSwipeTabActivity.class.getName(), opened(home));

        tile(home, R.id.homeTiles1, 2).performClick();
        assertEquals(CallerListActivity.class.getName(), opened(home));
        tile(home, R.id.homeTiles2, 1).performClick();
        assertEquals(PickContactActivity.class.getName(), opened(home));
        tile(home, R.id.homeTiles2, 3).performClick();
        assertEquals(UserLibraryActivity.class.getName(), opened(home));
        tile(home, R.id.homeTiles2, 5).performClick();
        assertEquals(GroupListActivity.class.getName(), opened(home));
    }

    @Test
    public void recordingResultsSetTheGreetingForAllCallersOrOpenDirectAssign() throws Exception {
        Backend.Ugc ugc = server.backend().uploadUgc(subscriber, "Hello", "RIFF\0\0\0\0WAVEfmt ".getBytes(StandardCharsets.ISO_8859_1));
        server.advanceClock(Duration.ofSeconds(1));
        // The greeting travels as a serialized Models.Tone under the "ugc" extra, the same extra
        // UploadUgcActivity returns. Both recorder flows below reuse this one intent.
        Intent result = new Intent().putExtra("ugc", Models.Tone.newBuilder().setId(ugc.id).setName(ugc.name).build().toByteArray());
        HomeActivity home = home();
        ShadowActivity shadow = shadowOf(home);

        // The shout-out tile starts the recorder for a result. An OK result makes the home screen
        // set the greeting as default, which shows up in defaultDetail.igtId.
        tile(home, R.id.homeTiles2, 4).performClick();
        ShadowActivity.IntentForResult recorder = shadow.getNextStartedActivityForResult();
        assertEquals(VoiceRecorderActivity.class.getName(), recorder.intent.getComponent().getClassName());
        shadow.receiveResult(recorder.intent, Activity.RESULT_OK, result);
        StandIn.await(() -> ugc.id.equals(subscriber.defaultDetail.igtId));

        // The record-and-assign tile gets the same result but opens IgtDirectAssignActivity
        // instead.
        tile(home, R.id.homeTiles2, 2).performClick();
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, result);
        assertEquals(IgtDirectAssignActivity.class.getName(), opened(home));
    }

    @Test
    public void hibernationCardTurnsHibernationOffAtTheStandIn() {
        server.setFlags(MSISDN, null, true, null, null);
        HomeActivity home = home();
        View card = home.findViewById(R.id.include_hibernation);
        StandIn.await(() -> card.getVisibility() == View.VISIBLE);
        home.findViewById(R.id.switch_hibernate).performClick();
        // Waits on both the backend flag and the card. The test therefore fails if the switch only
        // hides the card without reaching the server.
        StandIn.await(() -> !subscriber.hibernated && card.getVisibility() == View.GONE);
    }

    @Test
    public void shareTheJoyPromptComesAfterTheConfiguredNumberOfHomeVisits() {
        // With a threshold of two, the first home screen shows no prompt and the second does. The
        // visit count must persist across activity instances.
        server.setConfig("share.the.joy.pop.up.threshold", "2");
        HomeActivity first = home();
        assertNull(first.getSupportFragmentManager().findFragmentByTag("shareAppPopup"));
        // Built directly so that config is not loaded and login does not happen a second time.
        HomeActivity second = Robolectric.buildActivity(HomeActivity.class, HomeActivity.createIntent(RbtPlusApplication.instance)).setup().get();
        assertNotNull(second.getSupportFragmentManager().findFragmentByTag("shareAppPopup"));
    }

    @Test
    public void anonymousBrowsingShowsTheTilesAndATileAsksForActivationFirst() {
        // No login happens in this test, yet the tiles still bind.
        server.setConfig("homepage.allowAnonymousBrowsing", "true");
        StandIn.loadConfig();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, HomeActivity.createIntent(RbtPlusApplication.instance)).setup().get();
        tile(home, R.id.homeTiles2, 4).performClick();
        Intent activation = shadowOf(home).getNextStartedActivity();
        assertEquals(ForceActiveUserActivity.class.getName(), activation.getComponent().getClassName());
        assertEquals(CallerTileHolder.TileType.SHOUT_OUT.ordinal(), activation.getBundleExtra("passThroughData").getInt("tileType"));
    }
}
