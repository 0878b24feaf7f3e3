/*
 * Drives the audio filter picker under Robolectric and then checks the shared PlaybackController
 * against what the picker returned. The first test taps the first tile of the filter tab, applies
 * it, reads the returned voice effect and feeds that effect to the engine with a short impulse.
 * The second builds a noise shop at the stub server, applies one of its tones and mixes the tone's
 * decoded audio under a short buffer. Both tests set the engine's buffer and filter directly and
 * put them back to null at the end, because getInstance hands every test the same controller.
 */
package com.altarel.mobile.android.rbtplus.ui.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.altarel.mobile.android.rbtplus.ui.RbtPlusApplication;
import com.altarel.mobile.android.rbtplus.ui.StandIn;
import com.vodafone.android.app.rbt.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import rbtstub.Backend;
import rbtstub.Seed;
import rbtstub.StubServer;
import unnamed.AudioFilterFragment;
import unnamed.BackgroundNoise;
import unnamed.BackgroundNoiseFragment;
import unnamed.FlipItemData;
import unnamed.PlaybackController;
import unnamed.VoiceEffect;

/** The filter picker returns the chosen voice filter, which the engine applies to the recording. */
@RunWith(RobolectricTestRunner.class)
public class ApplyAudioFilterActivityTest {
    @Test
    public void theTappedAndAppliedFilterIsReturnedAndEchoesTheRecording() {
        StubServer server = StandIn.start();
        StandIn.loadConfig();
        ApplyAudioFilterActivity activity = Robolectric.buildActivity(ApplyAudioFilterActivity.class,
                ApplyAudioFilterActivity.createIntent(RbtPlusApplication.instance)).setup().get();
        ViewPager pager = activity.findViewById(R.id.fragment_container);
        // Page 0 is the background noise tab, so the voice filters sit on page 1, which the next
        // line switches to.
        assertEquals(activity.getText(R.string.apply_background_noise_tab), pager.getAdapter().getPageTitle(0));
        pager.setCurrentItem(1);
        // Running the main looper's pending work lets the pager create the filter page before its
        // fragment is searched for.
        shadowOf(Looper.getMainLooper()).idle();
        // The fragment is found by type rather than by tag, and await keeps asking until the
        // lookup yields a tiles container instead of null.
        ViewGroup tiles = StandIn.await(() -> activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof AudioFilterFragment).map(f -> (ViewGroup) f.requireView().findViewById(R.id.tiles_container)).findFirst().orElse(null));
        View echo = tiles.getChildAt(0);
        echo.performClick();
        // Main-looper work posted by the tap, up to a second ahead, runs before the apply button
        // inside the same tile is pressed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View apply = echo.findViewById(R.id.btn_apply);
        apply.performClick();

        // Applying finishes the picker with RESULT_OK and puts the tapped tile's data in the
        // result as a parcelable under "Audio_Filter".
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        FlipItemData chosen = shadowOf(activity).getResultIntent().getParcelableExtra("Audio_Filter");
        assertEquals(VoiceEffect.ECHO, chosen.effect);
        server.stop();

        // the engine: an impulse comes back with four echoes, half a second apart, each quieter
        PlaybackController engine = PlaybackController.getInstance();
        // An impulse of 10000 is followed by two silent samples, and the output grows by four
        // tails of 22050 samples each, so its length is 3 + 88200 = 88203.
        engine.buffer = new short[] {10000, 0, 0};
        engine.filter = chosen.effect.effect;
        short[] out = engine.getSamples();
        assertEquals(3 + 4 * 22050, out.length);
        assertEquals(10000, out[0]);
        // Each echo lands at a multiple of 22050 and carries a smaller share of the impulse: 30,
        // 20, 10 and 5 percent of 10000.
        assertEquals(3000, out[22050]);
        assertEquals(2000, out[44100]);
        assertEquals(1000, out[66150]);
        assertEquals(500, out[88200]);
        // The controller is a shared instance, so buffer and filter go back to null for later
        // tests.
        engine.buffer = null;
        engine.filter = null;
    }

    /** The noise tab offers every tone of the noise shop; the applied one is mixed, repeated, under the voice. */
    @Test
    public void theAppliedNoiseIsReturnedAndMixedUnderTheRecording() throws Exception {
        StubServer server = StandIn.start();
        // The subscriber is made active and is logged in below, both before the activity opens.
        server.setStatus("491705550006", Backend.Status.ACTIVE);
        // Shop "530" holds two extra ids plus every tone of shop "501". It is put into the seed
        // before loadConfig and login, so it exists before the activity opens.
        List<String> shop = new ArrayList<>(List.of("6001", "6002"));
        shop.addAll(server.backend().seed.shops.get("501").toneIds()); // more tones than the filter tab's tiles
        server.backend().seed.shops.put("530", new Seed.ShopData("530", "Background noises", true, shop));
        StandIn.loadConfig();
        StandIn.login(server, "491705550006");
        ApplyAudioFilterActivity activity = Robolectric.buildActivity(ApplyAudioFilterActivity.class,
                ApplyAudioFilterActivity.createIntent(RbtPlusApplication.instance)).setup().get();
        // Waits for the noise fragment whose noises list has been filled, not merely for the
        // fragment to exist.
        BackgroundNoiseFragment noises = (BackgroundNoiseFragment) StandIn.await(() -> activity.getSupportFragmentManager().getFragments()
                .stream().filter(f -> f instanceof BackgroundNoiseFragment && ((BackgroundNoiseFragment) f).noises != null).findFirst().orElse(null));
        ViewGroup tiles = noises.requireView().findViewById(R.id.tiles_container);
        // The tile for the shop's last tone is visible, so the tab shows the whole list rather
        // than a capped number of tiles.
        assertEquals(View.VISIBLE, tiles.getChildAt(shop.size() - 1).getVisibility());
        View cafe = tiles.getChildAt(1);
        cafe.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        cafe.findViewById(R.id.btn_apply).performClick();
        BackgroundNoise noise = shadowOf(activity).getResultIntent().getParcelableExtra("backgroundNoise");
        assertEquals("Busy cafe", noise.name);

        // the device decodes the noise's audio: a tenth of a second at a steady 257
        byte[] pcm = new byte[2 * 4410];
        // Every byte is 1, so each 16-bit sample reads 0x0101 = 257 whatever the byte order, and
        // 8820 bytes make 4410 samples.
        Arrays.fill(pcm, (byte) 1);
        // The track is registered under a data source built from the noise's audio URL, so an
        // extractor opened on that URL receives this mono raw PCM at SAMPLE_RATE.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(RbtPlusApplication.instance, Uri.parse(noise.getAudioUrl()), null),
                MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, PlaybackController.SAMPLE_RATE, 1), pcm);
        // The raw-audio decoder copies each input buffer straight to its output, so the decoded
        // samples equal the bytes above.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_RAW, new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        PlaybackController engine = PlaybackController.getInstance();
        engine.buffer = new short[] {1000, 0, 0, -1000};
        engine.filter = noise.toFilter();
        // Mixing adds 90 to every sample: 1000 becomes 1090, the zeros become 90 and -1000 becomes
        // -910. Only the first four samples are compared, so the check does not depend on the
        // output's length.
        assertArrayEquals(new short[] {1090, 90, 90, -910}, Arrays.copyOf(engine.getSamples(), 4));
        // One second of silence is far longer than the 4410-sample noise, yet its last sample
        // still carries 90, which shows the noise repeats.
        engine.buffer = new short[PlaybackController.SAMPLE_RATE];
        assertEquals(90, engine.getSamples()[PlaybackController.SAMPLE_RATE - 1]);
        engine.buffer = null;
        engine.filter = null;
    }
}
