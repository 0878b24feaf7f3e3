/*
 * Tests the default caller setting screen against the StubServer that StandIn.startSubscriber
 * returns. It covers picking a single tone, shuffle or a playlist, picking a greeting, resetting,
 * the refusal for a suspended user, and the alternative-audio switch with its preview. Each pick
 * is fed back as an activity result through the ShadowActivity. The test then waits on two things:
 * the server's stored default detail, read through detail(), and the text the fragment shows.
 * open() returns only once the fragment's callerInfo flag is true, so every test starts from a
 * loaded screen.
 */
package com.altarel.mobile.android.rbtplus.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.altarel.mobile.android.rbtplus.ui.RbtPlusApplication;
import com.altarel.mobile.android.rbtplus.ui.StandIn;
import com.vodafone.android.app.rbt.R;

import java.io.IOException;
import java.net.URL;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import rbtstub.Backend;
import rbtstub.StubServer;
import unnamed.DefaultSettingsFragment;
import unnamed.Models;
import unnamed.ProfileManager;
import unnamed.TonePreviewPlayer;

/** The default setting, its tone and greeting saved and deleted at the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DefaultSettingsActivityTest {
    private static final String MSISDN = "491701234567";
    private StubServer server;

    @Before
    public void start() {
        server = StandIn.startSubscriber(MSISDN);
    }

    @Test
    public void toneAndGreetingArePickedSavedAndDeleted() {
        server.approvePayments(MSISDN, 1);
        StandIn.buy("1013", "1001");
        DefaultSettingsActivity a = open();
        ShadowActivity shadow = shadowOf(a);
        a.findViewById(R.id.settings_tone_button).performClick();
        Intent pick = shadow.getNextStartedActivity();
        assertEquals(ToneSettingsWithShuffleActivity.class.getName(), pick.getComponent().getClassName());
        // A picked tone comes back as a TONE_SELECTED intent with the id in selectedTone. tone()
        // builds that intent.
        shadow.receiveResult(pick, Activity.RESULT_OK, tone("1013"));
        // The server must hold exactly this one tone id. The label is then awaited on its own.
        StandIn.await(() -> List.of("1013").equals(detail().toneIds));
        TextView tone = a.findViewById(R.id.settings_tone_text);
        StandIn.await(() -> "Welcome Gift".contentEquals(tone.getText()));
        a.findViewById(R.id.settings_tone_button).performClick();
        pick = shadow.getNextStartedActivity();
        // Shuffle uses its own action and carries no extra. The label switches to the shuffle
        // string and the stored type to SHUFFLE.
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent("com.altarel.mobile.android.rbtplus.SHUFFLE_SELECTED"));
        StandIn.await(() -> a.getString(R.string.settings_details_shuffle_enabled_button).contentEquals(tone.getText()));
        assertEquals(Backend.ToneType.SHUFFLE, detail().type);
        a.findViewById(R.id.settings_tone_button).performClick();
        pick = shadow.getNextStartedActivity();
        // Ids joined by ";" form a playlist. Here "1001;1013" must be stored as type PLAYLIST with
        // toneIds in that same order.
        shadow.receiveResult(pick, Activity.RESULT_OK, tone("1001;1013"));
        StandIn.await(() -> detail().type == Backend.ToneType.PLAYLIST && List.of("1001", "1013").equals(detail().toneIds));
        StandIn.await(() -> "Summer Breeze".contentEquals(tone.getText())); // reloaded

        a.findViewById(R.id.settings_igt_button).performClick();
        pick = shadow.getNextStartedActivity();
        assertEquals(IgtSettingsActivity.class.getName(), pick.getComponent().getClassName());
        // A greeting is passed differently from a tone: as a serialized Models.Tone in
        // selectedIgt, with both id and title set.
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent("com.altarel.mobile.android.rbtplus.TONE_SELECTED")
                .putExtra("selectedIgt", Models.Tone.newBuilder().setId("5001").setTitle("Hello, please hold").build().toByteArray()));
        StandIn.await(() -> "5001".equals(detail().igtId));
        TextView greeting = a.findViewById(R.id.settings_igt_text);
        StandIn.await(() -> "Hello, please hold".contentEquals(greeting.getText())); // the save is through

        ((AlertDialog) StandIn.dialog(a.findViewById(R.id.settings_reset_button)::performClick))
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the reset dialog returns the default to STANDARD and clears the greeting.
        StandIn.await(() -> detail().type == Backend.ToneType.STANDARD && detail().igtId == null);
    }

    @Test
    public void aSettingIsRefusedForAUserWhoIsNotActive() {
        // Only one tone is bought and the subscriber is set to SUSPENDED. The session is reset
        // after the status change and before the screen opens.
        StandIn.buy("1013");
        server.setStatus(MSISDN, Backend.Status.SUSPENDED);
        ProfileManager.resetSession();
        DefaultSettingsActivity a = open();
        a.findViewById(R.id.settings_tone_button).performClick();
        Intent pick = shadowOf(a).getNextStartedActivity();
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, tone("1013"));
        // a progress dialog may come first: wait for the error popup
        String message = a.getString(R.string.common_error_popup_message);
        // Reads the latest dialog on each check. No dialog, or a dialog without a message view,
        // counts as not yet; a progress dialog fails the text comparison in the same way.
        StandIn.await(() -> {
            TextView shown = ShadowDialog.getLatestDialog() == null ? null
                    : ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
            return shown != null && message.equals(shown.getText().toString());
        });
        // The refused save leaves the stored default type at STANDARD.
        assertEquals(Backend.ToneType.STANDARD, detail().type);
    }

    @Test
    public void theSwitchSavesAlternativeAudioAndThePreviewPlaysGreetingThenIt() throws Exception {
        // The feature flag is set in the server config and loaded into the app before the screen
        // opens.
        server.setConfig("settings.alternativeAudio.enabled", "true");
        StandIn.loadConfig();
        StandIn.buy("1013");
        // The default is written straight on the backend with tone 1013 and greeting 5001. Audio
        // for both is registered just below.
        server.backend().setSetting(server.backend().subscriber(MSISDN), "default", Map.of("rbtId", "1013", "igtId", "5001"));
        ProfileManager.resetSession();
        // Both URLs are registered as one second long, and the preview timing checked below
        // depends on that.
        String greeting = audio("/media/tones/5001.wav"), alternative = audio("/media/tones/1013-alt.wav");
        DefaultSettingsFragment f = fragment(open());
        // checked: the original audio; every tone of the setting has an alternative, so it may be switched
        assertTrue(f.playWithTootSwitch.isShown() && f.playWithTootSwitch.isClickable() && f.playWithTootSwitch.isChecked());
        // Unchecking the switch marks the alternative audio as preferred. Both the fragment's
        // selectedRecord and the server's detail must show it.
        f.playWithTootSwitch.performClick();
        StandIn.await(() -> f.selectedRecord != null && f.selectedRecord.alternativeAudioPreferred);
        assertTrue(detail().alternativeAudioPreferred);
        assertFalse(f.playWithTootSwitch.isChecked());

        f.previewButton.performClick();
        // Idling the main looper lets the preview start. The greeting must be the first data
        // source the player gets.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DataSource.toDataSource(greeting), shadowOf(TonePreviewPlayer.getInstance().player).getDataSource());
        assertPreview(f, R.drawable.ic_stop_main, View.VISIBLE);
        // After 1.5 s the one-second greeting has ended, so the player holds the alternative
        // audio, and the animation's progress is already past half.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(DataSource.toDataSource(alternative), shadowOf(TonePreviewPlayer.getInstance().player).getDataSource());
        assertTrue(f.playAnimationView.progress > 0.5);
        // One more second passes the end of the one-second alternative too, so the button is back
        // to play and the animation is invisible.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertPreview(f, R.drawable.ic_play_main, View.INVISIBLE);
    }

    /** The stand-in's audio at the path, known to the test's media player as one second long. */
    private String audio(String path) throws IOException {
        // The URL is the backend seed's server address plus the path. The content-type check makes
        // sure the server really serves a WAV there.
        String url = server.backend().seed.server + path;
        assertEquals("audio/wav", new URL(url).openConnection().getContentType());
        // MediaInfo(1000, 0) gives the ShadowMediaPlayer a 1000 ms duration and no preparation
        // delay for this data source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 0));
        return url;
    }

    private static void assertPreview(DefaultSettingsFragment f, int icon, int animation) {
        // Compares the resource id the drawable was created from rather than the drawable object,
        // so the check is on which icon was loaded.
        assertEquals(icon, shadowOf(f.previewButton.getDrawable()).getCreatedFromResId());
        assertEquals(animation, f.playAnimationView.getVisibility());
    }

    private static Intent tone(String id) {
        return new Intent("com.altarel.mobile.android.rbtplus.TONE_SELECTED").putExtra("selectedTone", id);
    }

    /**
     * Reads the subscriber's default detail while synchronized on the backend, the same object
     * other code can lock while it writes.
     */
    private Backend.Detail detail() {
        synchronized (server.backend()) {
            return server.backend().subscriber(MSISDN).defaultDetail;
        }
    }

    private static DefaultSettingsActivity open() {
        DefaultSettingsActivity a = Robolectric.buildActivity(DefaultSettingsActivity.class,
                DefaultSettingsActivity.createIntent(RbtPlusApplication.instance)).setup().get();
        // The fragment is looked up by its tag; if the tag differed, the cast in fragment() would
        // give null.
        DefaultSettingsFragment f = fragment(a);
        // open() returns only after callerInfo is true, so callers never click on a screen that is
        // still loading.
        StandIn.await(() -> f.callerInfo);
        return a;
    }

    private static DefaultSettingsFragment fragment(DefaultSettingsActivity a) {
        return (DefaultSettingsFragment) a.getSupportFragmentManager().findFragmentByTag("fragment.defaultCallerSettings");
    }
}
