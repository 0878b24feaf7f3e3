/*
 * Tests GroupSettingsActivity for the Family group, set up on the StubServer with one member and
 * tone 1001 in the library. open() captures the intent that GroupSettingsActivity.start would
 * launch, builds the activity from it, and waits for the member list to fill. Adding and removing
 * members and picking a tone or greeting go through dialogs or activity results. Each is checked
 * both on the server's group, read by family(), and on screen. Other tests check that the
 * subscribe offer shown from the group carries the group's setting, and that deleting the group
 * finishes the page.
 */
package com.altarel.mobile.android.rbtplus.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.altarel.mobile.android.rbtplus.ui.RbtPlusApplication;
import com.altarel.mobile.android.rbtplus.ui.StandIn;
import com.vodafone.android.app.rbt.R;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import rbtstub.Backend;
import rbtstub.StubServer;
import unnamed.ContactTiles;
import unnamed.Models;
import unnamed.ProfileManager;

/** A group's members, tone and greeting, and deleting it. */
@RunWith(RobolectricTestRunner.class)
public class GroupSettingsActivityTest {
    private static final String MSISDN = "4915112345678";
    private StubServer server;
    private Backend.Subscriber subscriber;

    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
        subscriber = server.setStatus(MSISDN, Backend.Status.ACTIVE);
        subscriber.library.put("1001", Long.MAX_VALUE);
        server.backend().addMember(subscriber, Map.of("groupName", "Family", "callerMsisdn", "4917099999999", "callerName", "Anna"));
        StandIn.loadConfig();
        StandIn.login(server, MSISDN);
    }

    private Activity open() {
        AtomicReference<Intent> started = new AtomicReference<>();
        // The ContextWrapper only records the intent instead of starting it, so the activity is
        // built from exactly what start produces for "Family".
        GroupSettingsActivity.start(new ContextWrapper(RbtPlusApplication.instance) {
            @Override
            public void startActivity(Intent intent) {
                started.set(intent);
            }
        }, "Family");
        Activity activity = Robolectric.buildActivity(GroupSettingsActivity.class,
                started.get()).setup().get();
        ViewGroup members = activity.findViewById(R.id.caller_list);
        // The screen counts as loaded once at least one member row exists.
        StandIn.await(() -> members.getChildCount() > 0);
        return activity;
    }

    /**
     * Clicks the button, takes the confirmation dialog it opens and presses its positive button.
     */
    private static void confirm(View button) {
        ((AlertDialog) StandIn.dialog(button::performClick)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Returns null once the group has been deleted, which the delete test waits for.
     */
    private Backend.Group family() {
        return server.backend().subscriber(MSISDN).groups.get("Family");
    }

    @Test
    public void addsAndRemovesMembersAndSetsTheGroupsTone() {
        Activity activity = open();
        ShadowActivity shadow = shadowOf(activity);
        ViewGroup members = activity.findViewById(R.id.caller_list);
        assertEquals("Anna", ((TextView) members.getChildAt(0).findViewById(R.id.caller_name)).getText().toString());

        activity.findViewById(R.id.floating_action_button).performClick();
        Intent pick = shadow.getNextStartedActivity();
        assertEquals(PickContactActivity.class.getName(), pick.getComponent().getClassName());
        // The picked contact comes back as a ContactInfo in the contact extra. The server must
        // have the new member before the list grows to two rows.
        shadow.receiveResult(pick, Activity.RESULT_OK,
                new Intent().putExtra("contact", new ContactTiles.ContactInfo("4917011111111", "Ben")));
        StandIn.await(() -> family().members.containsKey("4917011111111"));
        StandIn.await(() -> members.getChildCount() == 2);

        // The first row is the existing member, who is removed only after the confirmation.
        confirm(members.getChildAt(0).findViewById(R.id.delete_caller));
        StandIn.await(() -> !family().members.containsKey("4917099999999"));
        StandIn.await(() -> members.getChildCount() == 1);

        activity.findViewById(R.id.settings_tone_button).performClick();
        Intent tones = shadow.getNextStartedActivity();
        // The same TONE_SELECTED result as on the default settings screen, with one id in
        // selectedTone.
        shadow.receiveResult(tones, Activity.RESULT_OK,
                new Intent("com.altarel.mobile.android.rbtplus.TONE_SELECTED").putExtra("selectedTone", "1001"));
        StandIn.await(() -> family().detail.toneIds.equals(List.of("1001")));
        // the app has the save's reply and has reloaded the group (as its progress popup waits): the stand-in changed before that
        StandIn.await(() -> "Summer Breeze".contentEquals(((TextView) activity.findViewById(R.id.settings_tone_text)).getText()));

        activity.findViewById(R.id.settings_igt_button).performClick();
        Intent greetings = shadow.getNextStartedActivity();
        assertEquals(IgtSettingsActivity.class.getName(), greetings.getComponent().getClassName());
        // Only the id is sent, so the title awaited below must come from the app, not from this
        // result.
        shadow.receiveResult(greetings, Activity.RESULT_OK, new Intent("com.altarel.mobile.android.rbtplus.TONE_SELECTED")
                .putExtra("selectedIgt", Models.Tone.newBuilder().setId("5001").build().toByteArray()));
        // Saving the greeting leaves the group's tone list unchanged.
        StandIn.await(() -> "5001".equals(family().detail.igtId) && family().detail.toneIds.equals(List.of("1001")));
        StandIn.await(() -> "Hello, please hold".contentEquals(((TextView) activity.findViewById(R.id.settings_igt_text)).getText()));
    }

    /** The offer from a group's settings: the subscribe page shares the group's setting. */
    @Test
    public void theSubscribePageOfferedFromTheGroupSharesTheGroupsSetting() throws Exception {
        // The group setting is written straight on the backend, and the session is reset before
        // the screen opens.
        server.backend().setSetting(subscriber, "group", Map.of("groupName", "Family", "rbtId", "1001"));
        ProfileManager.resetSession();
        // With the subscribe step at TUTORIAL, the group page shows the next button, which is
        // awaited below.
        RbtPlusApplication.instance.setSubscribeStep(RbtPlusApplication.SubscribeStep.TUTORIAL);
        Activity activity = open();
        View next = activity.findViewById(R.id.button_action_next);
        StandIn.await(() -> next.getVisibility() == View.VISIBLE);
        next.performClick();
        // The subscribe page is built from the intent the next button started.
        SubscribeActivity page = Robolectric.buildActivity(SubscribeActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        // The page's contact is read only after its RbtPlusApp JavaScript interface has been
        // registered.
        StandIn.await(() -> shadowOf(page.webView).getJavascriptInterface("RbtPlusApp"));
        // The tone ids must equal the group's setting written above.
        assertEquals(List.of("1001"), page.contact.toneDetail.toneIds);
    }

    @Test
    public void deletingTheGroupClosesThePage() {
        Activity activity = open();
        confirm(activity.findViewById(R.id.settings_delete_button));
        // The group disappears from the server first, and then the page is awaited to finish.
        StandIn.await(() -> family() == null);
        StandIn.await(activity::isFinishing);
        assertTrue(activity.isFinishing());
    }
}
