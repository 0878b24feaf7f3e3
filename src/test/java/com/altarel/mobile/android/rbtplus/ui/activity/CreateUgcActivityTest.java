/*
 * Walks a recording from the recorder screen through CreateUgcActivity to the server.
 * StandIn.recordTone prepares the shared engine with a recording. The test opens the create screen
 * as the recorder would, picks a filter in a real ApplyAudioFilterActivity and hands its result
 * back, then names and saves the tone. It checks the returned tone, the stored upload and that
 * saving never set the engine playing, and at the end resets the engine's listener, playback,
 * buffer and filter because later tests share it.
 */
package com.altarel.mobile.android.rbtplus.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.altarel.mobile.android.rbtplus.ui.RbtPlusApplication;
import com.altarel.mobile.android.rbtplus.ui.StandIn;
import com.vodafone.android.app.rbt.R;

import java.lang.ref.Reference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import rbtstub.Backend;
import rbtstub.StubServer;
import unnamed.AudioFilterFragment;
import unnamed.Models;
import unnamed.PlaybackController;
import unnamed.PlaybackListener;
import unnamed.PlaybackState;
import unnamed.RecordingType;

/** A recording gets the helium filter through the filter screen and is saved under a name (uploaded at 1.5x speed). */
@RunWith(RobolectricTestRunner.class)
public class CreateUgcActivityTest {
    @Test
    public void aFilteredRecordingIsSavedUnderItsName() throws Exception {
        StubServer server = StandIn.start();
        Backend.Subscriber subscriber = server.setStatus("491705550002", Backend.Status.ACTIVE);
        StandIn.loadConfig();
        StandIn.login(server, "491705550002");
        PlaybackController engine = StandIn.recordTone();

        Activity recorder = Robolectric.buildActivity(VoiceRecorderActivity.class, VoiceRecorderActivity.createIntent(
                RbtPlusApplication.instance, RecordingType.NORMAL, "Record")).setup().get();
        // The create screen is started from the recorder for a result, with request code 151. Its
        // intent is then taken from the recorder's started activities and built as a real
        // activity.
        CreateUgcActivity.startForResult(recorder, 151, RecordingType.NORMAL);
        CreateUgcActivity create = Robolectric.buildActivity(CreateUgcActivity.class, shadowOf(recorder).getNextStartedActivity()).setup().get();

        // the filter screen: the helium tile, applied
        create.findViewById(R.id.settings_igt_voice_filter_button).performClick();
        Intent pick = shadowOf(create).getNextStartedActivity();
        // The picker is built from the very intent the create screen started, so it runs with that
        // screen's arguments.
        ApplyAudioFilterActivity filters = Robolectric.buildActivity(ApplyAudioFilterActivity.class, pick).setup().get();
        ViewGroup tiles = StandIn.await(() -> filters.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof AudioFilterFragment).map(f -> (ViewGroup) f.requireView().findViewById(R.id.tiles_container)).findFirst().orElse(null));
        // The second tile of the filter tab is the one whose label, helium, the create screen
        // shows below.
        tiles.getChildAt(1).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        tiles.getChildAt(1).findViewById(R.id.btn_apply).performClick();
        // The picker's result code and intent are handed to the create screen as the answer to its
        // request.
        shadowOf(create).receiveResult(pick, shadowOf(filters).getResultCode(), shadowOf(filters).getResultIntent());
        assertEquals(create.getText(R.string.audio_filter_helium), ((TextView) create.findViewById(R.id.settings_igt_voice_filter_text)).getText().toString());

        // saved under a name
        create.findViewById(R.id.button_action_next).performClick();
        AlertDialog dialog = (AlertDialog) StandIn.await(ShadowDialog::getLatestDialog);
        EditText name = dialog.findViewById(R.id.create_ugc_message_name_text);
        name.setText("  ");
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled()); // a blank name is no name
        name.setText("Squeaky");
        // Every playback state reported during the save is collected, so the test can check that
        // none of them is PLAYING.
        List<PlaybackState> states = new ArrayList<>();
        PlaybackListener heard = states::add;
        engine.setListener(heard);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIn.await(create::isFinishing);
        assertFalse(states.toString(), states.contains(PlaybackState.PLAYING)); // saving plays nothing
        // Keeps the listener strongly reachable up to this point, so it cannot be
        // garbage-collected while the save runs.
        Reference.reachabilityFence(heard);

        assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
        assertEquals("Squeaky", Models.Tone.parseFrom(shadowOf(create).getResultIntent().getByteArrayExtra("ugc")).getTitle());
        // The first stored upload is taken as the saved one.
        Backend.Ugc stored = subscriber.ugcs.values().iterator().next();
        assertEquals("Squeaky", stored.name);
        // 44100 samples at 1.5x: 29400 samples of two bytes, and a 7-byte header per encoded frame
        assertTrue(stored.audio.length >= 2 * 29400 && stored.audio.length < 2 * 29400 + 7 * 20);
        // The engine is shared, so its listener, playback, buffer and filter are cleared for later
        // tests.
        engine.setListener(null);
        engine.stop();
        engine.buffer = null;
        engine.filter = null;
    }
}
