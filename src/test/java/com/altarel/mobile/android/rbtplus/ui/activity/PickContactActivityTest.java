/*
 * Exercises contact picking against the stub server and a fake phone book. setUp logs in an active
 * subscriber who already has one caller setting, then fetches the profile and waits for either
 * callback, so checks that read the profile see that caller. contact() adds a Phonebook entry and
 * builds a phone-row URI numbered by a running counter. pick() feeds that URI back as the result
 * of the ACTION_PICK request the activity starts. The activity then finishes with the contact,
 * opens caller settings, or shows a refusal dialog that assertRefused reads.
 */
package com.altarel.mobile.android.rbtplus.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.TextView;

import com.altarel.mobile.android.rbtplus.ui.Phonebook;
import com.altarel.mobile.android.rbtplus.ui.RbtPlusApplication;
import com.altarel.mobile.android.rbtplus.ui.StandIn;
import com.vodafone.android.app.rbt.R;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import rbtstub.Backend;
import rbtstub.StubServer;
import unnamed.ContactTiles;
import unnamed.ProfileManager;

/** Picking a contact from the address book, with its checks. */
@RunWith(RobolectricTestRunner.class)
public class PickContactActivityTest {
    private static final String MSISDN = "4915112345678";
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
        Backend.Subscriber s = server.setStatus(MSISDN, Backend.Status.ACTIVE);
        server.backend().setSetting(s, "caller", Map.of("callerMsisdn", "4917099999999", "callerName", "Anna"));
        StandIn.loadConfig();
        StandIn.login(server, MSISDN);
        AtomicReference<Object> profile = new AtomicReference<>();
        // The success and failure callbacks both store into the same reference, so the wait below
        // ends on either outcome, not only on success.
        ProfileManager.fetchProfile(profile::set, profile::set);
        StandIn.await(profile::get);
    }

    /**
     * Counts the contacts added in this test. The n-th contact added gets row n in its URI.
     */
    private int contacts;

    /** Puts the contact into the phone's contacts; its phone row's URI, as the system picker returns it. */
    private Uri contact(String name, String number) {
        Phonebook.add(name, number);
        return Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, String.valueOf(++contacts));
    }

    /** Starts the picker with this intent and answers the system contact picker with the contact. */
    private static Activity pick(Intent intent, Uri contact) {
        // Cleared so that the wait below cannot be satisfied by a dialog left over from an earlier
        // pick in the same test.
        ShadowDialog.reset();
        Activity activity = Robolectric.buildActivity(PickContactActivity.class, intent).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        Intent system = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, system.getAction());
        shadow.receiveResult(system, Activity.RESULT_OK, new Intent().setData(contact));
        StandIn.await(() -> activity.isFinishing() || ShadowDialog.getLatestDialog() != null);
        return activity;
    }

    @Test
    public void returnsThePickedContactOrOpensItsCallerSettings() {
        Uri ben = contact("Ben", "+49 170 11111111");
        Activity activity = pick(PickContactActivity.newPickIntent(RbtPlusApplication.instance, 7,
                R.string.tracker_caller_list_pick_contact_page), ben);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        ContactTiles.ContactInfo contact = shadowOf(activity).getResultIntent().getParcelableExtra("contact");
        // The number entered with a plus and spaces comes back as digits only.
        assertEquals("4917011111111", contact.number);
        assertEquals("Ben", contact.displayName);

        // The same contact given through the by-mode intent with false returns no result. It
        // starts CallerSettingsActivity with the normalised number instead.
        activity = pick(PickContactActivity.newPickIntentByMode(RbtPlusApplication.instance, false,
                R.string.tracker_caller_list_pick_contact_page), ben);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(CallerSettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals("4917011111111", settings.getStringExtra("callerMsisdn"));
    }

    @Test
    public void refusesTheOwnNumberAnAssignedCallerAndCallersBeyondTheLimit() {
        Intent intent = PickContactActivity.newPickIntent(RbtPlusApplication.instance, 7, R.string.tracker_caller_list_pick_contact_page);
        // The own MSISDN with a leading plus is refused as the own number. The second number
        // normalises to the caller stored in setUp, so it is refused as already assigned.
        assertRefused(pick(intent, contact("Me", "+" + MSISDN)), R.string.settings_error_own_msisdn_popup_message);
        assertRefused(pick(intent, contact("Anna", "+49 170 99999999")), R.string.settings_error_contact_exists_popup_message);

        // With the limit at 1 and one caller already stored, the by-mode picker refuses before
        // launching the system picker, which is why no activity is started.
        server.setConfig("max.number.of.callers", "1");
        StandIn.loadConfig();
        Activity activity = Robolectric.buildActivity(PickContactActivity.class, PickContactActivity.newPickIntentByMode(
                RbtPlusApplication.instance, false, R.string.tracker_caller_list_pick_contact_page)).setup().get();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertRefused(activity, R.string.settings_error_maximum_callers_popup_message);
    }

    private static void assertRefused(Activity activity, int message) {
        // A refusal leaves no result intent. The message is formatted with 1 as its argument,
        // matching the limit message's count; String.format ignores the extra argument for
        // messages that have no placeholder.
        assertEquals(null, shadowOf(activity).getResultIntent());
        String text = ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
        assertEquals(activity.getString(message, 1), text);
    }
}
