/*
 * Checks that a greeting uploaded to the backend can be assigned from IgtDirectAssignActivity
 * first to a phone contact who is not yet a caller, then to all callers. Each round opens a fresh
 * activity with the same tone and clicks a tile once tile() finds it bound. It then waits for the
 * activity to finish and reads the subscriber while holding the backend object's monitor.
 */
package com.altarel.mobile.android.rbtplus.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.view.ViewGroup;

import com.altarel.mobile.android.rbtplus.ui.Phonebook;
import com.altarel.mobile.android.rbtplus.ui.RbtPlusApplication;
import com.altarel.mobile.android.rbtplus.ui.StandIn;
import com.vodafone.android.app.rbt.R;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import rbtstub.Backend;
import rbtstub.StubServer;
import unnamed.Models;

/** A recorded greeting assigned to a contact from the phone's contacts (a new caller), then to all callers. */
@RunWith(RobolectricTestRunner.class)
public class IgtDirectAssignActivityTest {
    private static final String MSISDN = "491701234567";
    private StubServer server;

    @Before
    public void start() {
        server = StandIn.startSubscriber(MSISDN);
        // The contact's number has a plus sign and spaces. The assertions expect the caller to be
        // stored under a digits-only key.
        Phonebook.add("Ben", "+49 170 11111111");
        shadowOf(RbtPlusApplication.instance).grantPermissions(Manifest.permission.READ_CONTACTS);
    }

    @Test
    public void theGreetingGoesToANewCallerThenToTheDefaultSetting() throws Exception {
        Backend.Subscriber s = server.backend().subscriber(MSISDN);
        Backend.Ugc ugc = server.backend().uploadUgc(s, "Hello", "RIFF\0\0\0\0WAVEfmt ".getBytes(StandardCharsets.ISO_8859_1));
        server.advanceClock(Duration.ofSeconds(1));
        Models.Tone igt = Models.Tone.newBuilder().setId(ugc.id).setName(ugc.name).build();

        IgtDirectAssignActivity a = open(igt);
        // Tile 1 is the first phone contact. Tile 0, used in the second round, is all callers.
        tile(a, 1).performClick();
        StandIn.await(a::isFinishing);
        assertEquals(a.getString(R.string.settings_add_caller_success_toast), ShadowToast.getTextOfLatestToast());
        synchronized (server.backend()) {
            assertEquals("Ben", s.callers.get("4917011111111").name);
            assertEquals(ugc.id, s.callers.get("4917011111111").detail.igtId);
        }

        IgtDirectAssignActivity b = open(igt);
        tile(b, 0).performClick();
        StandIn.await(b::isFinishing);
        synchronized (server.backend()) {
            assertEquals(ugc.id, s.defaultDetail.igtId);
        }
    }

    private static IgtDirectAssignActivity open(Models.Tone igt) {
        return Robolectric.buildActivity(IgtDirectAssignActivity.class,
                IgtDirectAssignActivity.createIntent(RbtPlusApplication.instance, igt)).setup().get();
    }

    /** The n-th tile once the profile and the contacts are in: all callers, the contacts, then the picker. */
    private static View tile(IgtDirectAssignActivity a, int n) {
        return StandIn.await(() -> {
            // Only the placeholder's content is waited for. A missing tiles_contact group or
            // placeholder makes the lambda throw rather than return null.
            ViewGroup placeholder = (ViewGroup) ((ViewGroup) a.findViewById(R.id.tiles_contact)).getChildAt(n);
            return placeholder.getChildCount() > 0 ? placeholder.getChildAt(0) : null;
        });
    }
}
