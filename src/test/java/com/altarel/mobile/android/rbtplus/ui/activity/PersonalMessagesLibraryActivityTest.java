/*
 * Drives the greetings library against the stub server. setUp registers an active subscriber,
 * uploads one recorded greeting for it, advances the server clock, sets the share base URL, loads
 * configuration and logs in, all before the activity is built, so the first screen already holds
 * the own greeting. rows and click pass list index 2 to StandIn for every lookup and tap. One test
 * checks the listing, the share link and the record button. The other deletes through the
 * confirmation dialog and waits until the stub, the toast and the list all agree.
 */
package com.altarel.mobile.android.rbtplus.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.altarel.mobile.android.rbtplus.ui.RbtPlusApplication;
import com.altarel.mobile.android.rbtplus.ui.StandIn;
import com.vodafone.android.app.rbt.R;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import rbtstub.Backend;
import rbtstub.StubServer;

/** The user's own greetings next to the default greetings. */
@RunWith(RobolectricTestRunner.class)
public class PersonalMessagesLibraryActivityTest {
    private static final String MSISDN = "4915112345678";
    private StubServer server;
    private Backend.Subscriber subscriber;
    private PersonalMessagesLibraryActivity activity;

    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
        subscriber = server.setStatus(MSISDN, Backend.Status.ACTIVE);
        // The bytes given as the audio begin with a WAV header. The title "Hello" is what the rows
        // and the toast are later matched against.
        server.backend().uploadUgc(subscriber, "Hello", "RIFF\0\0\0\0WAVEfmt ".getBytes(StandardCharsets.ISO_8859_1));
        server.advanceClock(Duration.ofSeconds(1));
        server.setConfig("ugc.share.landing.page.base.url", "https://share.example/ugc");
        StandIn.loadConfig();
        StandIn.login(server, MSISDN);
        activity = Robolectric.buildActivity(PersonalMessagesLibraryActivity.class,
                PersonalMessagesLibraryActivity.newIntent(RbtPlusApplication.instance)).setup().get();
    }

    private List<String> rows() {
        return StandIn.rows(activity, 2);
    }

    private void click(String title, int button) {
        StandIn.click(activity, 2, title, button);
    }

    @Test
    public void ownGreetingsAndDefaultsAreListedSharedByLinkAndRecordedAnew() {
        // A "-" row comes before the own greetings and another before the defaults, so the single
        // upload sits between the two.
        assertEquals(List.of("-", "Hello", "-", "Hello, please hold", "Happy birthday greeting", "Out of office"), rows());

        click("Hello", R.id.share_icon);
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The link is the configured base URL plus a slash and the upload's id, UC1 here. The
        // started activity wraps the share intent, so the text is read from its EXTRA_INTENT.
        assertEquals("https://share.example/ugc/UC1", share.getStringExtra(Intent.EXTRA_TEXT));

        View record = activity.findViewById(R.id.floating_action_button);
        assertEquals(View.VISIBLE, record.getVisibility());
        record.performClick();
        assertEquals(VoiceRecorderActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deleteAfterConfirmationRemovesTheGreetingAtTheStandIn() {
        click("Hello", R.id.delete_icon);
        DialogFragment dialog = StandIn.await(() -> (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("deleteUgcDialog"));
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The test waits until the subscriber's upload list at the stub is empty and a toast has
        // appeared, then checks that the toast names the deleted greeting.
        StandIn.await(() -> subscriber.ugcs.isEmpty() && ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("Hello"));
        StandIn.await(() -> !rows().contains("Hello"));
    }
}
