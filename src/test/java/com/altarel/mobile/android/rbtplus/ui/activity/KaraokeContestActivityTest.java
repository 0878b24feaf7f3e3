/*
 * Uploads one take through UploadUgcActivity and takes it from the result, then opens
 * KaraokeContestActivity twice from that host for the same take. The first pass only sets the take
 * as default and must leave no contest entry. The second pass picks a gallery photo and enters the
 * contest. It then checks the entry stored on the server, the single notification, and the URL
 * handed to the share chooser.
 */
package com.altarel.mobile.android.rbtplus.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.altarel.mobile.android.rbtplus.ui.RbtPlusApplication;
import com.altarel.mobile.android.rbtplus.ui.StandIn;
import com.vodafone.android.app.rbt.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import rbtstub.Backend;
import rbtstub.StubServer;
import unnamed.Models;
import unnamed.PlaybackController;
import unnamed.RemoteConfig;

/** An uploaded karaoke take is set as default, or entered into the contest with the singer's name and photo and its entry URL shared. */
@RunWith(RobolectricTestRunner.class)
public class KaraokeContestActivityTest {
    @Test
    public void theTakeIsSetAsDefaultOrEnteredWithAPhotoAndShared() throws Exception {
        StubServer server = StandIn.start();
        Backend.Subscriber subscriber = server.setStatus("491705550003", Backend.Status.ACTIVE);
        StandIn.loadConfig();
        StandIn.login(server, "491705550003");
        // the take, uploaded as the recorder does
        StandIn.recordTone();
        Activity uploader = Robolectric.buildActivity(UploadUgcActivity.class,
                UploadUgcActivity.createIntent(RbtPlusApplication.instance, true, "My song", null, false)).setup().get();
        StandIn.await(uploader::isFinishing);
        PlaybackController.getInstance().buffer = null;
        Models.Tone take = Models.Tone.parseFrom(shadowOf(uploader).getResultIntent().getByteArrayExtra("ugc"));

        // set as default only: no contest entry
        Activity setOnly = contest(uploader, take);
        setOnly.findViewById(R.id.karaoke_contest_set_rbt_only).performClick();
        StandIn.await(setOnly::isFinishing);
        assertEquals(take.getId(), subscriber.defaultDetail.igtId);
        assertTrue(server.contestEntries().isEmpty());

        // entered with a photo picked from the gallery (a 400x300 JPEG)
        IntentFilter pick = new IntentFilter(Intent.ACTION_GET_CONTENT);
        pick.addCategory(Intent.CATEGORY_DEFAULT);
        pick.addDataType("image/jpeg");
        ComponentName gallery = new ComponentName("gallery.app", "gallery.app.Pick");
        shadowOf(RbtPlusApplication.instance.getPackageManager()).addActivityIfNotPresent(gallery);
        shadowOf(RbtPlusApplication.instance.getPackageManager()).addIntentFilterForActivity(gallery, pick);
        File photo = new File(RbtPlusApplication.instance.getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // The photo is a 400x300 bitmap written as JPEG at quality 90. Because it is wider
            // than it is tall, it exercises the square crop checked below.
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Activity contest = contest(uploader, take);
        contest.findViewById(R.id.karaoke_contest_gallery).performClick();
        Intent picker = shadowOf(contest).getNextStartedActivity();
        // The gallery's result is delivered with a file URI for the photo in the cache directory.
        shadowOf(contest).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        contest.findViewById(R.id.karaoke_contest_enter_contest).performClick();
        StandIn.await(contest::isFinishing);

        Backend.ContestEntry entry = server.contestEntries().get(0);
        assertEquals(take.getContentId(), entry.contentId());
        assertEquals("Kim", entry.userName());
        Bitmap sent = BitmapFactory.decodeByteArray(entry.image(), 0, entry.image().length);
        // For example, with a configured size s the 400x300 photo must arrive as s by s. Both
        // sides are cropped and scaled to that one value.
        int size = RemoteConfig.karaokeContestUserImageSize.get();
        assertEquals(size + "x" + size, sent.getWidth() + "x" + sent.getHeight()); // cropped square and scaled
        NotificationManager notifications = (NotificationManager) contest.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        // The next started activity is a chooser whose inner intent's text is the entry URL. That
        // URL is the server's base URL with its API segment removed, then the contest entry path,
        // then the take's content id.
        Intent share = shadowOf(contest).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        String url = ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertEquals(server.baseUrl().replace("/api-plus-tm", "") + "/contest/entry/" + take.getContentId(), url);
    }

    /**
     * Starts the contest screen from the host with the singer's name, then builds it from the
     * intent that start queued.
     */
    private static Activity contest(Activity host, Models.Tone take) {
        KaraokeContestActivity.start(host, take, "Kim");
        return Robolectric.buildActivity(KaraokeContestActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
    }
}
