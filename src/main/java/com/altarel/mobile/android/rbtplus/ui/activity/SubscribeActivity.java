/*
 * Hosts a web page that presents a ringback-tone subscription offer for a caller profile, and
 * exposes the chosen tones and a contact cover image to the page's JavaScript. The static factory
 * chooses the tracking funnel and intro URL from whether the app is mid sign-up. onCreate decodes
 * the profile, then either builds the share data at once or waits for the contact image loader to
 * call back. Both paths end in shareWithCover, which fills the payload, prepares the preview
 * player and only then loads the page. The page can then call the ShareData bridge methods, and a
 * subscribe link opens the activation flow.
 */
package com.altarel.mobile.android.rbtplus.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.JavascriptInterface;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.altarel.mobile.android.rbtplus.ui.RbtPlusApplication;
import com.vodafone.android.app.rbt.R;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import unnamed.ApiUrls;
import unnamed.WebContentActivity;
import unnamed.CallerSettings;
import unnamed.ContactImageLoader;
import unnamed.ActivationFragment;
import unnamed.ProfileUtils;
import unnamed.RemoteConfig;
import unnamed.Models;
import unnamed.PlaybackState;
import unnamed.TonePreviewPlayer;

public class SubscribeActivity extends WebContentActivity implements TonePreviewPlayer.PlaybackListener, ContactImageLoader.Target {

    /**
     * In sign-up mode the tracker screen comes from the application's current subscribe step;
     * otherwise the fixed "subscribeAnonymous" key is used. The funnel is stored as a string
     * resource id, not as text.
     */
    public static Intent createIntent(Context context, CallerSettings.CallerSetting profile, String msisdn) {
        Intent intent = new Intent(context, SubscribeActivity.class);
        String trackerScreen;
        int trackerFunnel;
        if (RbtPlusApplication.instance.isSubscribing()) {
            trackerFunnel = R.string.tracker_onboarding_sign_up_funnel_name;
            trackerScreen = RbtPlusApplication.instance.subscribeStep.screenKey;
        } else {
            trackerFunnel = R.string.tracker_onboarding_shop_funnel_name;
            trackerScreen = "subscribeAnonymous";
        }
        intent.putExtra("webView.url.extra", ApiUrls.pageIntroUrl(trackerScreen));
        intent.putExtra("profile.extra", profile.toByteArray());
        intent.putExtra("caller.msisdn.extra", msisdn);
        intent.putExtra("funnel.name", trackerFunnel);
        return intent;
    }

    /**
     * Decoded from the "profile.extra" bytes in onCreate; handleUrl and the track lookups read it
     * afterwards.
     */
    public CallerSettings.CallerSetting profile;
    /**
     * The profile's default detail when no caller number is given, otherwise the detail selected
     * for that caller.
     */
    public CallerSettings.CallerSettingDetail contact;
    /**
     * Stays null until shareWithCover runs, so getShareData returns null before the cover step
     * finishes.
     */
    public ShareData payload;

    public SubscribeActivity() {
        super(null);
    }

    @Override
    public String getPageName() {
        return getString(R.string.tracker_subscribe_page);
    }

    @Override
    public Payload getShareData() {
        return payload;
    }

    @Override
    public Map<String, Object> getExtraHeaders() {
        return null;
    }

    @Override
    public void handleUrl(String url) {
        switch (url) {
            case "rbtplus://subscribe":
                // get the funnel name resource from the intent
                int funnelName = getIntent().getIntExtra("funnel.name", 0);
                FragmentManager fm = getSupportFragmentManager();
                ActivationFragment fragment;
                // The tag lookup stops a repeated subscribe link from stacking a second activation
                // fragment. The fragment is added without a container, so it shows no view of its
                // own here.
                if (fm.findFragmentByTag("ActivationFragment") == null) {
                    fragment = ActivationFragment.newInstance(profile, funnelName);
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.add(fragment, "ActivationFragment");
                    ft.commit();
                }
                break;
            default:
                super.handleUrl(url);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Returning after super.onCreate lets the base class handle the missing-extra case while
        // skipping all setup below.
        if (isExtraMissing("profile.extra") || isFinishing()) {
            return;
        }

        initWebView();

        profile = ProfileUtils.parseProfile(getIntent().getByteArrayExtra("profile.extra"));
        final String msisdn = getIntent().getStringExtra("caller.msisdn.extra");

        // With no caller number there is no image to fetch, so the payload is built and the page
        // loaded straight away with no cover.
        if (TextUtils.isEmpty(msisdn)) {
            contact = profile.defaultDetail;
            shareWithCover(null);
        } else {
            final CallerSettings.Selection selection = ProfileUtils.findSelection(profile, msisdn);
            contact = selection.detail;
            // The loader answers through onDrawableLoaded or onBitmapLoaded, and each ends in
            // shareWithCover; the page is not loaded until then.
            showLoading();
            // try to display a cover image for the caller
            ContactImageLoader.load(this, String.valueOf(selection.caller.getContactId()), selection.caller.getPhotoUri(), false, this);
        }
    }

    private void shareWithCover(Bitmap coverBitmap) {
        // prepare the igt track (if any i.e. not null or non empty).
        final Models.Tone igtTrack = ProfileUtils.findGreeting(profile, contact);

        // prepare the rbt
        final Models.Tone rbtTrack = ProfileUtils.getRbtTone(profile, contact);

        final String imageString;
        if (coverBitmap != null) {
            // compress the image to send over the js bridge
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // JPEG at quality 90 keeps the Base64 string passed over the bridge small. NO_WRAP
            // keeps the data URI on one line.
            coverBitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos);
            final byte[] imageByteArray = baos.toByteArray();
            imageString = "data:image/jpeg;base64," + Base64.encodeToString(imageByteArray, Base64.NO_WRAP);
        } else {
            // An empty string, not null, tells the page there is no contact image.
            imageString = "";
        }

        payload = new ShareData(igtTrack, rbtTrack, imageString);
        // The payload must be assigned before loadPage so the page finds it as soon as it loads.
        TonePreviewPlayer.getInstance().prepare(this, payload.buildTrackList());

        loadPage();
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public void onDrawableLoaded(Drawable drawable) {
        // create a bitmap with transparency (ARGB_8888)
        final float density = getResources().getDisplayMetrics().density;
        // A cover 330 dp wide and half as tall. At density 2.0 that is round(660) = 660 by 330
        // pixels, and the drawable is stretched to fill it.
        final int coverSize = Math.round(330 * density);

        final Bitmap b = Bitmap.createBitmap(coverSize, Math.round(coverSize / 2f), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(b);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        shareWithCover(b);
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap) {
        final int bitmapWidth = bitmap.getWidth();
        final int bitmapHeight = bitmap.getHeight();

        final float density = getResources().getDisplayMetrics().density;
        // Centre-crops to at most 330 dp wide and half that high, never larger than the source. At
        // density 2 with a 1000x800 image: width 660, height 330, x offset 170, y offset 235. A
        // 400x100 image gives width 400, height min(200, 100) = 100, and offsets 0 and 0.
        int newWidth = Math.min(Math.round(330 * density), bitmapWidth);
        int newHeight = Math.min(Math.round(newWidth / 2f), bitmapHeight);
        bitmap = Bitmap.createBitmap(bitmap, bitmapWidth > newWidth ? (bitmapWidth - newWidth) / 2 : 0, bitmapHeight > newHeight ? (bitmapHeight - newHeight) / 2 : 0, newWidth, newHeight);
        shareWithCover(bitmap);
    }

    @Override
    public void onPlaybackStateChanged(PlaybackState state) {
        // Tells the page that preview playback stopped so it can reset its play control. The null
        // check covers callbacks that arrive when no web view exists.
        if (state == PlaybackState.IDLE && webView != null) {
            webView.loadUrl("javascript:playbackEnded();");
        }
    }

    /**
     * Bridge object whose annotated methods the page calls from JavaScript. It holds the two tones
     * and the cover data URI for one page load.
     */
    public class ShareData extends Payload {

        public final Models.Tone igtTrack;
        public final Models.Tone rbtTrack;
        public final String contactImage;

        public ShareData(Models.Tone igtTrack, Models.Tone rbtTrack, String contactImage) {
            this.igtTrack = igtTrack;
            this.rbtTrack = rbtTrack;
            this.contactImage = contactImage;
        }

        /**
         * Plays the greeting first when there is one. The ringback tone follows it, unless a
         * greeting exists and the ringback's vcode equals the remote-config default. So a greeting
         * plus the default tone plays only the greeting.
         */
        public List<Models.Tone> buildTrackList() {
            List<Models.Tone> trackList = new ArrayList<>();
            if (igtTrack != null) {
                trackList.add(igtTrack);
            }

            if (igtTrack == null || !RemoteConfig.defaultVcode.getValue().equals(rbtTrack.getVcode())) {
                trackList.add(rbtTrack);
            }

            return trackList;
        }

        /**
         * Each getter returns an empty string when its track is null, so the script never receives
         * a null for a missing tone.
         */
        @JavascriptInterface
        public String getIgtTitle() {
            return (igtTrack != null) ? igtTrack.getTitle() : "";
        }

        @JavascriptInterface
        public String getRbtCover(int width, int height) {
            // The cover URL is resized to the width and height the page asks for.
            return (rbtTrack != null) ? ApiUrls.sizedImageUrl(rbtTrack.getCoverUrl(), width, height) : "";
        }

        @JavascriptInterface
        public String getRbtTitle() {
            return (rbtTrack != null) ? rbtTrack.getTitle() : "";
        }

        @JavascriptInterface
        public String getRbtArtist() {
            return (rbtTrack != null) ? rbtTrack.getArtist() : "";
        }

        @JavascriptInterface
        public String getContactImage() {
            return contactImage;
        }

        @JavascriptInterface
        public void togglePlayback() {
            final List<Models.Tone> trackList = buildTrackList();
            SubscribeActivity.this.webView.post(() -> playTracks(trackList));
        }

        public void playTracks(List<Models.Tone> trackList) {
            TonePreviewPlayer.getInstance().togglePlayback(trackList, SubscribeActivity.this, false);
        }
    }

}
