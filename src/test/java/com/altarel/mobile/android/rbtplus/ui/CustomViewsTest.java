/*
 * Inflates the app's custom views from its layouts inside running screens, drives them and checks
 * what they show or draw. The views covered are the flip tile, the loading/error/content flipper,
 * the network image views loading from the StubServer, the three-square tile row, the progress
 * views read pixel by pixel, and a floating action menu built by hand. Image loading and timed
 * updates only go on while the main looper idles, which is why the await conditions call
 * batchDelivered. Graphics run in native mode, so drawn bitmaps carry real pixel colours.
 */
package com.altarel.mobile.android.rbtplus.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.altarel.mobile.android.rbtplus.ui.activity.ApplyAudioFilterActivity;
import com.altarel.mobile.android.rbtplus.ui.activity.VoiceRecorderActivity;
import com.altarel.mobile.android.rbtplus.ui.widget.BetterNetworkImageScalableView;
import com.altarel.mobile.android.rbtplus.ui.widget.BetterNetworkImageView;
import com.altarel.mobile.android.rbtplus.ui.widget.FixedRatioLayoutWithSquares;
import com.altarel.mobile.android.rbtplus.ui.widget.FlipItem;
import com.altarel.mobile.android.rbtplus.ui.widget.LoadingErrorContentViewFlipper;
import com.android.volley.VolleyError;
import com.vodafone.android.app.rbt.R;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import rbtstub.StubServer;
import unnamed.ApiUrls;
import unnamed.ErrorInfo;
import unnamed.RecordingType;

/** The app's custom views, inflated from the app's layouts in its screens, and drawn. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomViewsTest {

    private StubServer server;
    private final RbtPlusApplication app = RbtPlusApplication.instance;

    @Before
    public void startStandIn() {
        server = StandIn.start();
        StandIn.loadConfig();
    }

    @Test
    public void customViewsInflateFromTheLayoutsOfTheScreensAndDraw() {
        ApplyAudioFilterActivity screen = Robolectric.buildActivity(ApplyAudioFilterActivity.class,
                ApplyAudioFilterActivity.createIntent(app)).setup().get();
        FlipItem<?> tile = StandIn.find(screen.getWindow().getDecorView(), FlipItem.class);
        // the tiles show (and take a tap) once the noise shop is in
        StandIn.await(() -> tile.getItem() != null && tile.getVisibility() == View.VISIBLE);
        tile.performClick();
        // The tap flips the tile to its back, child 1, which holds the apply button.
        assertEquals(1, tile.getDisplayedChild());
        assertNotNull(tile.flippedContainer.findViewById(R.id.btn_apply));

        LayoutInflater inflater = screen.getLayoutInflater();
        // The root of fragment_base is the flipper itself, so the cast is on the inflated view.
        LoadingErrorContentViewFlipper flipper = (LoadingErrorContentViewFlipper) inflater.inflate(R.layout.fragment_base, null);
        android.graphics.drawable.Drawable spinner = StandIn.find(flipper, TintedProgressBar.class).getIndeterminateDrawable();
        // The drawable's class name is the failure message, since the tint may sit on a layer or a
        // wrapped drawable.
        assertTrue(spinner.getClass().getName(), tinted(spinner));
        flipper.inflateLayout(R.layout.library_no_tones);
        AtomicInteger retries = new AtomicInteger();
        // A retry listener counts its clicks; the error info wraps an empty VolleyError.
        flipper.showError(v -> retries.incrementAndGet(), new ErrorInfo(screen, new VolleyError()));
        // Child 1 is the error view and child 2 the content; showError shows the first and hides
        // the second.
        assertEquals(View.VISIBLE, flipper.getChildAt(1).getVisibility());
        assertEquals(View.GONE, flipper.getChildAt(2).getVisibility());
        flipper.findViewById(R.id.btn_fragment_base_retry).performClick();
        assertEquals(1, retries.get());
        // Showing the content hides the error view again.
        flipper.setDisplayedChild(2);
        assertEquals(View.VISIBLE, flipper.getChildAt(2).getVisibility());
        assertEquals(View.GONE, flipper.getChildAt(1).getVisibility());

        // The container is passed only for layout parameters; attachToRoot false keeps the row out
        // of the screen.
        View row = inflater.inflate(R.layout.listitem_common_tone, (ViewGroup) screen.findViewById(R.id.fragment_container), false);
        BetterNetworkImageView artwork = row.findViewById(R.id.artwork);
        // Laid out before the image is set, so the view has a width the loaded bitmap is checked
        // against.
        layout(row, 400, 100);
        artwork.showDefaultImage(R.drawable.ic_song);
        // A default image counts as loaded.
        assertTrue(artwork.isImageLoaded());
        artwork.setImageUrl(ApiUrls.imageUrl("images/1001.jpg"), app.getImageLoader());
        // The bitmap matching the view's width shows that the image came back scaled to the view.
        StandIn.await(() -> batchDelivered() && artwork.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) artwork.getDrawable()).getBitmap() != null
                && ((BitmapDrawable) artwork.getDrawable()).getBitmap().getWidth() == artwork.getWidth());
        // The image host is the server's base URL with its /api-plus-tm path replaced by /img.
        assertTrue(artwork.getImageURL(), artwork.getImageURL().startsWith(server.baseUrl().replace("/api-plus-tm", "/img")));

        FixedRatioLayoutWithSquares tiles = inflater.inflate(R.layout.fragment_home, null).findViewById(R.id.homeTiles1);
        // 300 px wide exactly, with the height left unspecified so the view chooses it.
        tiles.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        // A height of 100 from a width of 300 split over the three children.
        assertEquals(100, tiles.getMeasuredHeight());
        assertEquals(3, tiles.getChildCount());
    }

    @Test
    public void progressViewsDrawTheirProgressAndTheScalableImageCoversItsView() {
        VoiceRecorderActivity recorder = Robolectric.buildActivity(VoiceRecorderActivity.class,
                VoiceRecorderActivity.createIntent(app, RecordingType.NORMAL, "Record")).setup().get();
        LayoutInflater inflater = recorder.getLayoutInflater();
        IgtRbtPlayAnimationView animation = inflater.inflate(R.layout.fragment_default_settings, null)
                .findViewById(R.id.igt_rbt_play_animation_view);
        // Half way, drawn in a 100 × 200 area.
        animation.progress = 0.5;
        layout(animation, 100, 200);
        animation.layout(0, 40, 100, 240); // lower in its parent, it still draws in its own area
        Bitmap drawn = Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888);
        animation.draw(new Canvas(drawn));
        // The pixel in the middle of the view's own area has the progress colour at half progress.
        assertEquals(ContextCompat.getColor(app, R.color.preview_settings_progress), drawn.getPixel(50, 100));

        RecordButtonProgressView button = StandIn.find(recorder.getWindow().getDecorView(), RecordButtonProgressView.class);
        // A point two pixels right of the top centre; a quarter of progress, 250 of 1000 ms, must
        // turn it to the progress colour.
        int x = button.getMeasuredWidth() / 2 + 2;
        int idle = draw(button, button.getMeasuredWidth(), button.getMeasuredHeight()).getPixel(x, 1);
        button.durationMs = 1000;
        RecordButtonProgressView.updateProgress(button, 250);
        int progress = draw(button, button.getMeasuredWidth(), button.getMeasuredHeight()).getPixel(x, 1);
        assertEquals(ContextCompat.getColor(app, R.color.recording_progress), progress);
        // The idle drawing at the same point differs from the progress colour, so the colour comes
        // from the progress.
        assertTrue(idle != progress);

        BetterNetworkImageScalableView background = StandIn.find(inflater.inflate(R.layout.activity_fragment_container_igt_special_flow, null),
                BetterNetworkImageScalableView.class);
        layout(background, 200, 200);
        background.setImageAlignment(BetterNetworkImageScalableView.Alignment.TOP_CENTER);
        background.setImageUrl(ApiUrls.coverRegionImageUrl("images/1001.jpg", BetterNetworkImageScalableView.Alignment.TOP_CENTER)
                .replace("##HEIGHT##", "100"), app.getImageLoader());
        StandIn.await(() -> batchDelivered() && background.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) background.getDrawable()).getBitmap() != null);
        float[] matrix = new float[9];
        background.getImageMatrix().getValues(matrix);
        // Index 0 of the matrix values is the x scale and index 2 the x translation; the failure
        // message gives the drawable's size.
        assertEquals(background.getDrawable().getIntrinsicWidth() + "x" + background.getDrawable().getIntrinsicHeight(), 2f, matrix[0], 0.01f);
        // With TOP_CENTER the scaled image is moved 100 px to the left.
        assertEquals(-100f, matrix[2], 0.5f);
    }

    /** No layout of the app holds the menu: it is built as inflation would build it, in a screen. */
    @Test
    public void floatingActionMenuExpandsWithItsLabelsAndATouchOutsideCollapsesIt() {
        ApplyAudioFilterActivity screen = Robolectric.buildActivity(ApplyAudioFilterActivity.class,
                ApplyAudioFilterActivity.createIntent(app)).setup().get();
        ViewGroup container = screen.findViewById(R.id.fragment_container);
        // An empty attribute set, as inflation would pass for a tag with no attributes.
        CustomFloatingActionMenu menu = new CustomFloatingActionMenu(screen, Robolectric.buildAttributeSet().build());
        com.getbase.floatingactionbutton.FloatingActionButton button = new com.getbase.floatingactionbutton.FloatingActionButton(screen);
        button.setTitle("Record");
        menu.addView(button);
        // Called by hand, as inflation would after adding the children; the labels and their
        // fab_label tags are made here.
        menu.onFinishInflate();
        // The menu needs a parent before expanding, since the overlay goes into that parent.
        container.addView(menu);
        assertEquals("Record", ((android.widget.TextView) button.getTag(R.id.fab_label)).getText().toString());

        menu.expand();
        View overlay = container.findViewById(R.id.overlay_common);
        // The overlay sits just below the menu, so the menu is drawn and touched above it.
        assertEquals(container.indexOfChild(menu) - 1, container.indexOfChild(overlay));
        // An ACTION_DOWN at (1, 1) on the overlay, outside the menu's buttons.
        overlay.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertTrue(!menu.isExpanded() && container.findViewById(R.id.overlay_common) == null);
    }

    /** Volley's image loader hands its responses over in batches, 100 ms after the first. */
    private static boolean batchDelivered() {
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        // Always true; it sits in await conditions only so that each poll idles the looper for 100
        // ms first.
        return true;
    }

    /** Whether the drawable, or a drawable inside it, has the tint's colour filter. */
    private static boolean tinted(android.graphics.drawable.Drawable d) {
        // A tint shows as a colour filter on the drawable itself or on one nested inside it.
        if (d.getColorFilter() != null) {
            return true;
        }
        if (d instanceof android.graphics.drawable.LayerDrawable) {
            android.graphics.drawable.LayerDrawable layers = (android.graphics.drawable.LayerDrawable) d;
            for (int i = 0; i < layers.getNumberOfLayers(); i++) {
                if (tinted(layers.getDrawable(i))) {
                    return true;
                }
            }
        }
        if (d instanceof android.graphics.drawable.DrawableWrapper) {
            // A wrapper's tint may be on the drawable it wraps.
            return tinted(((android.graphics.drawable.DrawableWrapper) d).getDrawable());
        }
        // Covers containers such as state lists; the getCurrent() != d check stops the recursion
        // on drawables that return themselves.
        return d.getCurrent() != d && tinted(d.getCurrent());
    }

    private static void layout(View view, int width, int height) {
        // Exact specs for both sides, so the view gets that size whatever it would ask for.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }

    private static Bitmap draw(View view, int width, int height) {
        layout(view, width, height);
        // ARGB_8888 keeps full colour, so getPixel can be compared exactly with a resource colour.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
