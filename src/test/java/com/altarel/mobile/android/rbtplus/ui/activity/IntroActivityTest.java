package com.altarel.mobile.android.rbtplus.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebViewClient;

import com.altarel.mobile.android.rbtplus.ui.RbtPlusApplication;
import com.altarel.mobile.android.rbtplus.ui.RbtPlusApplication.SubscribeStep;
import com.altarel.mobile.android.rbtplus.ui.StandIn;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import rbtstub.StubServer;
import unnamed.ApiUrls;
import unnamed.PlaybackState;

/** The intro pages in the web view and the rbtplus:// links they fire. */
@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {

    private StubServer server;

    @Before
    public void startStandIn() {
        server = StandIn.start();
    }

    @Test
    public void showsTheWelcomePageAndOpensTheScreenOfEachLinkItFires() throws Exception {
        server.setConfig("homepage.allowAnonymousBrowsing", "true");
        StandIn.loadConfig();
        RbtPlusApplication app = RbtPlusApplication.instance;
        Activity caller = Robolectric.setupActivity(Activity.class);
        // Started from a plain host activity, so the intent built by IntroActivity.start is the
        // one that creates the screen.
        IntroActivity.start(caller, ApiUrls.welcomeUrl());
        IntroActivity activity = Robolectric.buildActivity(IntroActivity.class,
                shadowOf(caller).getNextStartedActivity()).setup().get();
        String page = shadowOf(activity.webView).getLastLoadedUrl();
        assertEquals(ApiUrls.welcomeUrl(), page);

        // The links come from the served HTML, so any change to the page's links or their order
        // breaks this list.
        List<String> links = links(page);
        assertEquals(List.of("rbtplus://register", "rbtplus://tutorial", "rbtplus://start_app"), links);
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        // Calling shouldOverrideUrlLoading directly takes the place of a tap. The register link
        // loads another page in the same web view instead of starting a screen.
        client.shouldOverrideUrlLoading(activity.webView, links.get(0));
        assertEquals(ApiUrls.registerUrl(), shadowOf(activity.webView).getLastLoadedUrl());
        assertEquals(List.of("rbtplus://subscribe"), links(ApiUrls.registerUrl()));

        // Each row holds a link, the activity it must start and the subscribeStep the application
        // holds afterwards. The rows share one activity and one step, so each row sees the state
        // that earlier rows left.
        Object[][] expected = {
                {"rbtplus://subscribe", AuthenticationActivity.class, SubscribeStep.TUTORIAL},
                {"rbtplus://tutorial", TutorialHomeActivity.class, SubscribeStep.TUTORIAL},
                {"rbtplus://selectIgt", SpecialSelectIgtFlowActivity.class, SubscribeStep.SELECT_IGT},
                {"rbtplus://promotion", SpecialSelectIgtFlowActivity.class, SubscribeStep.SELECT_IGT},
                {"rbtplus://selectRbt", SelectRbtIntroFlowActivity.class, SubscribeStep.SELECT_RBT},
                {"rbtplus://contentFirst", ShopSwipeTabActivity.class, SubscribeStep.CONTENT_FIRST},
                {"rbtplus://start_app", AuthenticationActivity.class, SubscribeStep.CONTENT_FIRST},
        };
        for (Object[] e : expected) {
            client.shouldOverrideUrlLoading(activity.webView, (String) e[0]);
            // The start may come after the call returns, so the next started intent is awaited
            // rather than read at once.
            Intent started = StandIn.await(() -> shadowOf(activity).getNextStartedActivity());
            assertEquals((String) e[0], ((Class<?>) e[1]).getName(), started.getComponent().getClassName());
            assertEquals((String) e[0], e[2], app.subscribeStep);
            if (e[0].equals("rbtplus://selectRbt")) { // the flow's state is there when the next link changes the step
                Robolectric.buildActivity(SelectRbtIntroFlowActivity.class, started).setup();
                StandIn.await(() -> PlaybackState.currentState != null);
            }
        }
    }

    @Test
    public void afterLoginOrRegistrationTheProfileOrActivationCarriesOn() {
        StandIn.loadConfig();
        IntroActivity activity = Robolectric.buildActivity(IntroActivity.class,
                IntroActivity.createIntent(RbtPlusApplication.instance, ApiUrls.welcomeUrl())).setup().get();
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        client.shouldOverrideUrlLoading(activity.webView, "rbtplus://start_app");
        Intent login = StandIn.await(() -> shadowOf(activity).getNextStartedActivity());
        // With no login, start_app asks for one with an intent carrying the LOGIN action.
        assertEquals("com.altarel.mobile.android.rbtplus.LOGIN", login.getAction());

        StandIn.login(server, "491701234567");
        // The login is done on the server before the OK result is delivered, so the activity goes
        // on to the startup check.
        shadowOf(activity).receiveResult(login, Activity.RESULT_OK, null);
        StandIn.await(() -> activity.getSupportFragmentManager().findFragmentByTag("StartupCheckFragment"));

        client.shouldOverrideUrlLoading(activity.webView, "rbtplus://subscribe");
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, null);
        StandIn.await(() -> activity.getSupportFragmentManager().findFragmentByTag("ActivationFragment"));
    }

    /** The rbtplus:// links of a page of the stand-in. */
    private static List<String> links(String url) throws Exception {
        String html;
        try (InputStream in = new URL(url).openStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        List<String> links = new ArrayList<>();
        Matcher m = Pattern.compile("href=\"(rbtplus://[^\"]+)\"").matcher(html);
        while (m.find()) {
            links.add(m.group(1));
        }
        return links;
    }
}
