/*
 * Checks the recorded greeting upload. A tone recorded through StandIn is encoded and uploaded to
 * the stub server, then returned to the caller as a Tone. The error test checks three cases: a
 * name already on the server gives a popup naming it in the foreground and a cancelled result in
 * the background, and an empty recording gives the generic error. Each test clears
 * PlaybackController.buffer at the end so the recording does not carry over.
 */
package com.altarel.mobile.android.rbtplus.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.altarel.mobile.android.rbtplus.ui.RbtPlusApplication;
import com.altarel.mobile.android.rbtplus.ui.StandIn;
import com.vodafone.android.app.rbt.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import rbtstub.Backend;
import rbtstub.StubServer;
import unnamed.Models;
import unnamed.PlaybackController;

/** The recording is encoded, uploaded to the stand-in and returned as the stored greeting. */
@RunWith(RobolectricTestRunner.class)
public class UploadUgcActivityTest {
    @Test
    public void recordingIsEncodedUploadedAndReturned() throws Exception {
        StubServer server = StandIn.start();
        // setStatus returns the backend's subscriber record, which is kept so the stored uploads
        // can be inspected.
        Backend.Subscriber subscriber = server.setStatus("491705550000", Backend.Status.ACTIVE);
        StandIn.loadConfig();
        StandIn.login(server, "491705550000");
        // recordTone leaves a recording in the PlaybackController for the activity to upload.
        PlaybackController engine = StandIn.recordTone();

        Activity activity = Robolectric.buildActivity(UploadUgcActivity.class,
                UploadUgcActivity.createIntent(RbtPlusApplication.instance, true, "Hello callers", null, false)).setup().get();
        // The upload runs in the background, and the activity finishes only after the server has
        // stored it.
        StandIn.await(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("com.altarel.mobile.android.rbtplus.UGC_CREATED", result.getAction());
        assertEquals("Hello callers", Models.Tone.parseFrom(result.getByteArrayExtra("ugc")).getTitle());
        Backend.Ugc stored = subscriber.ugcs.values().iterator().next();
        assertEquals("Hello callers", stored.name);
        // The server keeps the format the app reports, and AAC is expected here.
        assertEquals("aac", stored.format);
        assertTrue(stored.audio.length > 2 * PlaybackController.SAMPLE_RATE);
        // Clears the shared recording so later tests start without one.
        engine.buffer = null;
    }

    /** A name already taken shows an error naming it (a background upload ends cancelled instead); no recording is a plain error. */
    @Test
    public void aTakenNameOrNoRecordingIsAnError() throws Exception {
        StubServer server = StandIn.start();
        Backend.Subscriber subscriber = server.setStatus("491705550005", Backend.Status.ACTIVE);
        StandIn.loadConfig();
        StandIn.login(server, "491705550005");
        // Stores a greeting named "Taken" directly on the backend, so the next upload with that
        // name clashes.
        server.backend().uploadUgc(subscriber, "Taken", new byte[] {(byte) 0xFF, (byte) 0xF1, 0x50, 0x40, 0, 0x1F, (byte) 0xFC, 0, 0, 0, 0, 0});
        PlaybackController engine = StandIn.recordTone();

        Activity activity = upload("Taken", false);
        String taken = activity.getString(R.string.record_upload_error_already_exist_popup_message, "Taken");
        // The popup text is the formatted message that includes the clashing name.
        StandIn.await(() -> taken.equals(errorMessage()));
        // A foreground upload stays open on the error.
        assertFalse(activity.isFinishing());
        Activity background = upload("Taken", true);
        StandIn.await(background::isFinishing);
        // A background upload shows no popup and ends with a cancelled result instead.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(background).getResultCode());

        // Without a buffer there is nothing to upload, which triggers the generic error.
        engine.buffer = null;
        // Resets the record of shown dialogs so that getLatestDialog cannot return the earlier
        // clash popup.
        ShadowDialog.reset();
        UploadUgcActivity nothing = (UploadUgcActivity) upload("Nothing", false);
        StandIn.await(() -> activity.getString(R.string.common_error_popup_message).equals(errorMessage()));
        // the progress popup goes when the error comes
        assertNull(nothing.getSupportFragmentManager().findFragmentByTag("progressDialog"));
        // Only the greeting stored directly on the backend exists; none of the failed uploads was
        // saved.
        assertEquals(1, subscriber.ugcs.size());
    }

    private static Activity upload(String name, boolean inBackground) {
        // The last createIntent argument is the background flag.
        return Robolectric.buildActivity(UploadUgcActivity.class,
                UploadUgcActivity.createIntent(RbtPlusApplication.instance, true, name, null, inBackground)).setup().get();
    }

    private static String errorMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Either the dialog or its message view may be missing while the test polls, and both
        // cases give null.
        TextView message = dialog == null ? null : dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }
}
