/*
 * Opens FaqListActivity with the StubServer running, finds the visible row of one question and
 * clicks it. The started FaqContentActivity must receive that page's full content URL in the
 * webView.url.extra extra.
 */
package com.altarel.mobile.android.rbtplus.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.altarel.mobile.android.rbtplus.ui.RbtPlusApplication;
import com.altarel.mobile.android.rbtplus.ui.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.ApiUrls;

/** The FAQ list from the stand-in; an entry opens its page. */
@RunWith(RobolectricTestRunner.class)
public class FaqListActivityTest {
    @Test
    public void listsTheQuestionsAndOpensTheChosenPage() {
        StandIn.start();
        Activity activity = Robolectric.buildActivity(FaqListActivity.class,
                FaqListActivity.createIntent(RbtPlusApplication.instance)).setup().get();
        ListView list = activity.findViewById(android.R.id.list);
        // shownRow returns an index among the visible children. Adding getFirstVisiblePosition
        // turns it into the adapter position that performItemClick expects.
        int row = StandIn.shownRow(list, "What does it cost?");
        list.performItemClick(list.getChildAt(row), row + list.getFirstVisiblePosition(), 0);
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(FaqContentActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(ApiUrls.baseUrl + "/pages/content/faq/costs", page.getStringExtra("webView.url.extra"));
    }
}
