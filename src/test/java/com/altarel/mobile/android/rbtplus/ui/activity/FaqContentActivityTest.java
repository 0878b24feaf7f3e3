/*
 * Checks that FaqContentActivity, used here as a WebContentActivity, fetches a FAQ page from the
 * StubServer and loads it into its WebView with loadDataWithBaseURL. The base URL is the page's
 * content URL, and the HTML links the faq.css asset. For an unknown page nothing is loaded and the
 * view flipper shows child 1.
 */
package com.altarel.mobile.android.rbtplus.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.altarel.mobile.android.rbtplus.ui.RbtPlusApplication;
import com.altarel.mobile.android.rbtplus.ui.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import unnamed.ApiUrls;
import unnamed.WebContentActivity;

/** A FAQ page's content from the stand-in, styled with faq.css. */
@RunWith(RobolectricTestRunner.class)
public class FaqContentActivityTest {
    @Test
    public void showsThePageContentWithTheFaqStylesheet() {
        StandIn.start();
        Activity activity = Robolectric.buildActivity(FaqContentActivity.class,
                FaqContentActivity.createIntent(RbtPlusApplication.instance, "terms", "Terms")).setup().get();
        WebView web = ((WebContentActivity) activity).webView;
        // The page is loaded only after it has been fetched, so the first recorded
        // loadDataWithBaseURL call is awaited.
        ShadowWebView.LoadDataWithBaseURL page = StandIn.await(() -> shadowOf(web).getLastLoadDataWithBaseURL());
        assertEquals(ApiUrls.baseUrl + "/pages/content/faq/terms", page.baseUrl);
        assertTrue(page.data, page.data.contains("These are the terms of use"));
        // The stylesheet is referred to by its asset URL inside the loaded HTML.
        assertTrue(page.data, page.data.contains("file:///android_asset/faq.css"));
    }

    @Test
    public void anUnknownPageShowsTheErrorView() {
        StandIn.start();
        WebContentActivity activity = Robolectric.buildActivity(FaqContentActivity.class,
                FaqContentActivity.createIntent(RbtPlusApplication.instance, "no-such-page", null)).setup().get();
        // Index 1 of the flipper is the error view that the test name refers to.
        StandIn.await(() -> activity.viewFlipper.getDisplayedChild() == 1);
        // No loadDataWithBaseURL call was recorded, so the WebView got no content.
        assertEquals(null, shadowOf(activity.webView).getLastLoadDataWithBaseURL());
    }
}
