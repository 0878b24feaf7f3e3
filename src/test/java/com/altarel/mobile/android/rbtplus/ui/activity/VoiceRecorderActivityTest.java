/*
 * Drives the voice recorder screen under Robolectric with a simulated device. ShadowAudioRecord
 * gets a source that produces a 440 Hz sine and counts the samples it hands out, and
 * ShadowMediaCodec gets an AAC encoder that copies its input unchanged. Recording is started and
 * stopped by raw down and up touch events sent to the fragment's record button. The first test
 * follows a recording through UploadUgcActivity back to the recorder's result, and the second
 * checks the permission request, the minimum length and the UGC limit. PlaybackController is a
 * shared singleton, so its buffer is cleared after use.
 */
package com.altarel.mobile.android.rbtplus.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.media.MediaFormat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.altarel.mobile.android.rbtplus.ui.RbtPlusApplication;
import com.altarel.mobile.android.rbtplus.ui.StandIn;
import com.vodafone.android.app.rbt.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowToast;

import rbtstub.Backend;
import rbtstub.StubServer;
import unnamed.Models;
import unnamed.PlaybackController;
import unnamed.PlaybackState;
import unnamed.RecordingType;
import unnamed.VoiceRecorderFragment;

/** A shout-out held on the record button is captured from the microphone, uploaded and returned as the stored tone. */
@RunWith(RobolectricTestRunner.class)
public class VoiceRecorderActivityTest {
    @Test
    public void aHeldShoutOutIsRecordedUploadedAndReturned() throws Exception {
        StubServer server = StandIn.start();
        Backend.Subscriber subscriber = server.setStatus("491705550001", Backend.Status.ACTIVE);
        StandIn.loadConfig();
        StandIn.login(server, "491705550001");
        shadowOf(RbtPlusApplication.instance).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // the device: a microphone hearing a 440 Hz tone, and an AAC encoder that passes the PCM through
        int[] n = microphone(Integer.MAX_VALUE);
        // The encoder copies its input unchanged, so the size of the stored audio can be compared
        // with the number of recorded samples below.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));

        Activity recorder = recorder(RecordingType.SHOUTOUT);
        View button = recordButton(recorder);
        touch(button, MotionEvent.ACTION_DOWN, 0);
        // Holds the button until more than SAMPLE_RATE * 3 / 2 samples, one and a half seconds'
        // worth, have been read.
        StandIn.await(() -> n[0] > PlaybackController.SAMPLE_RATE * 3 / 2);
        // The up event's time is 2000 ms after the down event's time of 0, and that gap is the
        // press length the recorder sees.
        touch(button, MotionEvent.ACTION_UP, 2000);
        PlaybackController engine = PlaybackController.getInstance();
        // The engine's buffer length is taken as the recorded sample count, and it must exceed one
        // second's worth.
        int recorded = engine.buffer.length;
        assertTrue(recorded > PlaybackController.SAMPLE_RATE);

        ShadowActivity.IntentForResult upload = shadowOf(recorder).getNextStartedActivityForResult();
        // 151 is the request code with which the recorder starts the upload screen.
        assertEquals(151, upload.requestCode);
        Activity uploader = Robolectric.buildActivity(UploadUgcActivity.class, upload.intent).setup().get();
        StandIn.await(uploader::isFinishing);
        // Robolectric does not pass results between activities on its own, so the uploader's
        // result code and intent are handed to the recorder here.
        shadowOf(recorder).receiveResult(upload.intent, shadowOf(uploader).getResultCode(), shadowOf(uploader).getResultIntent());

        assertTrue(recorder.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(recorder).getResultCode());
        Intent result = shadowOf(recorder).getResultIntent();
        // The first UGC stored for this subscriber is taken as the upload, and its name must match
        // the title of the tone parsed from the result's "ugc" bytes.
        Backend.Ugc stored = subscriber.ugcs.values().iterator().next();
        assertEquals(stored.name, Models.Tone.parseFrom(result.getByteArrayExtra("ugc")).getTitle());
        // Each 16-bit sample is two bytes and the encoder passes the bytes through, so the stored
        // audio is at least twice the sample count.
        assertTrue(stored.audio.length >= 2 * recorded);
        // Clears the singleton's buffer so that no later test starts with this recording.
        engine.buffer = null;
    }

    /** Without the microphone permission it is asked for; under a second is too short; at the greeting limit an error shows. */
    @Test
    public void aRecordingIsHandedOnOnlyWithPermissionLengthAndRoom() {
        StubServer server = StandIn.startSubscriber("491705550004");
        // This microphone stops after half a second of samples, which keeps the recording under
        // one second.
        int[] n = microphone(PlaybackController.SAMPLE_RATE / 2);
        Activity recorder = recorder(RecordingType.NORMAL);
        View button = recordButton(recorder);

        touch(button, MotionEvent.ACTION_DOWN, 0);
        // The first press without permission only requests it, with code 152, and no sample is
        // read.
        assertEquals(152, StandIn.await(() -> shadowOf(recorder).getLastRequestedPermission()).requestCode);
        assertEquals(0, n[0]);
        // Takes the permission dialog's started activity off the queue, so the assertNull below
        // sees only what the recorder starts.
        shadowOf(recorder).getNextStartedActivity(); // the permission dialog
        touch(button, MotionEvent.ACTION_UP, 1000);

        shadowOf(RbtPlusApplication.instance).grantPermissions(Manifest.permission.RECORD_AUDIO);
        touch(button, MotionEvent.ACTION_DOWN, 2000);
        // Waits until the source has given out its whole half second; after that every read
        // returns 0.
        StandIn.await(() -> n[0] == PlaybackController.SAMPLE_RATE / 2);
        touch(button, MotionEvent.ACTION_UP, 3000);
        assertEquals(recorder.getString(R.string.record_recording_too_short_toast), ShadowToast.getTextOfLatestToast());
        // A recording that is too short starts no upload screen.
        assertNull(shadowOf(recorder).getNextStartedActivity());

        // With max.number.of.ugcs set to 0 and the config reloaded, the next press is already at
        // the limit.
        server.setConfig("max.number.of.ugcs", "0");
        StandIn.loadConfig();
        AlertDialog limit = (AlertDialog) StandIn.dialog(() -> touch(button, MotionEvent.ACTION_DOWN, 4000));
        // The message string is formatted with the limit, 0, as its argument.
        assertEquals(recorder.getString(R.string.record_error_maximum_ugc_popup_message, 0),
                ((TextView) limit.findViewById(android.R.id.message)).getText().toString());
        // The refused press leaves the engine IDLE, so no recording began.
        assertEquals(PlaybackState.IDLE, PlaybackController.getInstance().state);
    }

    /** A microphone that delivers a 440 Hz tone, at most the given number of samples; returns the count delivered. */
    private static int[] microphone(int samples) {
        int[] n = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // Math.min caps each read at the remaining budget, and once n[0] reaches samples
                // the read returns 0. For example, with samples = 100 and n[0] = 98, a read of
                // size 64 gives 2. With Integer.MAX_VALUE the budget does not run out within a
                // test.
                int count = Math.min(size, samples - n[0]);
                // n[0] is both the phase index of the sine and the running count. The amplitude of
                // 8000 stays well inside the short range of ±32767.
                for (int i = 0; i < count; i++) data[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * n[0]++ / PlaybackController.SAMPLE_RATE));
                return count;
            }
        });
        // The one-element array lets the anonymous source update the count while the caller reads
        // it.
        return n;
    }

    private static Activity recorder(RecordingType type) {
        return Robolectric.buildActivity(VoiceRecorderActivity.class, VoiceRecorderActivity.createIntent(
                RbtPlusApplication.instance, type, "Record")).setup().get();
    }

    private static View recordButton(Activity recorder) {
        return ((VoiceRecorderFragment) ((VoiceRecorderActivity) recorder).getSupportFragmentManager()
                .findFragmentByTag("fragment.voiceRecorder")).recordButton;
    }

    private static void touch(View button, int action, long time) {
        // Every event has down time 0 and varies only its event time, which gives press lengths
        // such as 2000 ms.
        button.dispatchTouchEvent(MotionEvent.obtain(0, time, action, 0, 0, 0));
    }
}
