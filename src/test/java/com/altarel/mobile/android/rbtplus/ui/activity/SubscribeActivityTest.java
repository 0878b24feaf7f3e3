/*
 * Checks that the subscribe web page gets the queued tone through its JavaScript bridge and that
 * its rbtplus link starts an activation on the stub server. The test fetches product 1002 from the
 * server and queues it in the static PlaybackState. It then opens the activity with that state and
 * inspects the WebView's shadow, both for the loaded URL and for the bridge object registered as
 * "RbtPlusApp".
 */
package com.altarel.mobile.android.rbtplus.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import com.altarel.mobile.android.rbtplus.ui.RbtPlusApplication;
import com.altarel.mobile.android.rbtplus.ui.StandIn;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import rbtstub.Backend;
import rbtstub.StubServer;
import unnamed.ApiUrls;
import unnamed.AuthenticatedProtobufRequest;
import unnamed.Models;
import unnamed.PlaybackState;

/** The subscribe page with its JavaScript bridge; its rbtplus://subscribe link starts the activation. */
@RunWith(RobolectricTestRunner.class)
public class SubscribeActivityTest {
    private static final String MSISDN = "491701234567";
    private StubServer server;

    @Before
    public void startStandIn() {
        server = StandIn.start();
        StandIn.loadConfig();
        StandIn.login(server, MSISDN);
    }

    @Test
    public void pageGetsTheToneThroughTheBridgeAndItsSubscribeLinkSubscribes() {
        // The request calls back on another thread; the AtomicReference carries the tone out, and
        // StandIn.await(tone::get) waits until it is non-null.
        AtomicReference<Models.Tone> tone = new AtomicReference<>();
        RbtPlusApplication.instance.enqueueRequest(new AuthenticatedProtobufRequest<>(0, ApiUrls.productUrl("1002"),
                Models.Tone.parser(), e -> fail(String.valueOf(e)), tone::set));
        // Clears any playback state left by earlier tests before the tone is queued.
        PlaybackState.currentState = null;
        PlaybackState.queueTrack(StandIn.await(tone::get));
        PlaybackState.replaceRequest("1002", null);
        SubscribeActivity activity = Robolectric.buildActivity(SubscribeActivity.class,
                SubscribeActivity.createIntent(RbtPlusApplication.instance, PlaybackState.currentState, "")).setup().get();

        ShadowWebView web = shadowOf(activity.webView);
        // The URL is passed as the assertion message so a failure shows which page was loaded.
        assertTrue(web.getLastLoadedUrl(), web.getLastLoadedUrl().contains("/pages/intro/subscribeAnonymous?"));
        SubscribeActivity.ShareData bridge = (SubscribeActivity.ShareData) web.getJavascriptInterface("RbtPlusApp");
        assertEquals("Night Train", bridge.getRbtTitle());
        assertEquals("The Harbour Lights", bridge.getRbtArtist());
        // The cover getter takes a width and a height and returns an image URL.
        assertTrue(bridge.getRbtCover(100, 100).contains("/img?"));
        // No greeting was chosen, so the bridge gives an empty title.
        assertEquals("", bridge.getIgtTitle());

        // One payment is approved; without it the stub server refuses the activation charge.
        server.approvePayments(MSISDN, 1);
        // Returning true means the activity handled the custom-scheme link itself instead of
        // letting the WebView load it.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(activity.webView, "rbtplus://subscribe"));
        // The activation runs asynchronously, so the test waits for the backend status to change.
        StandIn.await(() -> server.backend().subscriber(MSISDN).status == Backend.Status.AWAITING_ACTIVATION);
    }
}
