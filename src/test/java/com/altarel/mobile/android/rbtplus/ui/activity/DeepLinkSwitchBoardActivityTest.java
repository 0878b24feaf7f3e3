/*
 * Tests how DeepLinkSwitchBoardActivity turns a link into an Intent for the matching screen. When
 * no HomeActivity is alive, opening a link starts SplashActivity in a cleared new task and carries
 * the target screen as its forwardIntent extra. Once a HomeActivity has been created, the target
 * screen is started directly. In both cases the board finishes itself. The static resolveIntent is
 * also checked against a table of link forms, and it returns null for forms it does not handle.
 */
package com.altarel.mobile.android.rbtplus.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.altarel.mobile.android.rbtplus.ui.RbtPlusApplication;
import com.altarel.mobile.android.rbtplus.ui.StandIn;
import com.vodafone.android.app.rbt.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Links of the app's scheme, opened as Android opens them (a VIEW intent). */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkSwitchBoardActivityTest {

    private final RbtPlusApplication app = RbtPlusApplication.instance;

    @Before
    public void startStandIn() {
        StandIn.start();
    }

    @Test
    public void linkRestartsStartUpWithItsScreenOrOpensItDirectlyWhileHomeIsAlive() {
        // Robolectric keeps statics between test classes: no Home screen of an earlier test is alive here
        HomeActivity.instanceCount = 0;
        // The id path segment becomes the shopId extra and mode=list becomes gridMode false. The
        // sourceInfo parameter is not checked.
        DeepLinkSwitchBoardActivity board = open("rbtplus://shop/id/502?mode=list&sourceInfo=mail");
        Intent splash = shadowOf(board).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        // This compares the flags exactly, so the splash intent may carry no flag besides
        // CLEAR_TASK and NEW_TASK.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, splash.getFlags());
        Intent forward = splash.getParcelableExtra("forwardIntent");
        assertEquals(ShopSwipeTabActivity.class.getName(), forward.getComponent().getClassName());
        assertEquals("502", forward.getStringExtra("shopId"));
        assertFalse(forward.getBooleanExtra("gridMode", true));
        assertTrue(board.isFinishing());

        // After a HomeActivity has only been created, the next link skips the splash and starts
        // its screen straight from the board.
        Robolectric.buildActivity(HomeActivity.class, HomeActivity.createIntent(app)).create();
        board = open("rbtplus://v2/rbt/search?term=summer");
        Intent search = shadowOf(board).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("summer", search.getStringExtra("searchKey"));
        assertTrue(board.isFinishing());
    }

    @Test
    public void eachLinkFormResolvesToItsScreen() {
        // Each row holds the link, the expected activity, an extra name and the expected value as
        // text. A null extra name skips the value check, and an expected empty string means the
        // extra must be absent, as for gridMode with mode=grid. The v4 and https rows get their
        // title from string resources, not from the link.
        Object[][] forms = {
                {"rbtplus://home/promotionPopup/7", HomeActivity.class, "promotionPopupId", "7"},
                {"rbtplus://shop?mode=grid", ShopSwipeTabActivity.class, "gridMode", ""},
                {"rbtplus://rbtLibrary", UserLibraryActivity.class, null, null},
                {"rbtplus://rbt/id/1004", ShowToneActivity.class, "toneId", "1004"},
                {"rbtplus://rbt/search?artist=DJ%20Orbit", ArtistToneListActivity.class, null, null},
                {"rbtplus://ugcLibrary", PersonalMessagesLibraryActivity.class, null, null},
                {"rbtplus://settings/myAccount", AccountAdminActivity.class, null, null},
                {"rbtplus://settings/default", DefaultSettingsActivity.class, null, null},
                {"rbtplus://settings/callers", CallerListActivity.class, null, null},
                {"rbtplus://settings/groups", GroupListActivity.class, null, null},
                {"rbtplus://settings/addressBookPick", PickContactActivity.class, null, null},
                {"rbtplus://settings/selectSpecialIgt", SpecialSelectIgtFlowActivity.class, null, null},
                {"rbtplus://faq", FaqListActivity.class, null, null},
                {"rbtplus://faq/costs?title=Prices", FaqContentActivity.class, "title", "Prices"},
                {"rbtplus://v4/faq/terms", FaqContentActivity.class, "title", app.getString(R.string.actionbar_terms_title)},
                {"https://example.org/faq/withdrawal", FaqContentActivity.class, "title", app.getString(R.string.actionbar_withdrawal_title)},
        };
        for (Object[] form : forms) {
            Intent intent = DeepLinkSwitchBoardActivity.resolveIntent(Uri.parse((String) form[0]), app);
            assertEquals((String) form[0], ((Class<?>) form[1]).getName(), intent.getComponent().getClassName());
            if (form[2] != null) {
                // The extra is turned into text with String.valueOf, so a number or boolean extra
                // is compared by its printed form. A missing extra becomes the empty string.
                assertEquals((String) form[0], form[3], intent.hasExtra((String) form[2]) ? String.valueOf(intent.getExtras().get((String) form[2])) : "");
            }
        }
        // Each of these yields null: a v5 prefix, rbt/id without an id, rbt/search without a
        // query, settings without a sub-path, an unknown host, and another scheme.
        for (String rejected : new String[] {"rbtplus://v5/home", "rbtplus://rbt/id", "rbtplus://rbt/search", "rbtplus://settings",
                "rbtplus://unknown", "mailto:someone@example.org"}) {
            assertNull(rejected, DeepLinkSwitchBoardActivity.resolveIntent(Uri.parse(rejected), app));
        }
    }

    /**
     * Builds and sets up the board from a VIEW intent carrying the link, the form in which Android
     * delivers a link. The caller then reads what the board started.
     */
    private static DeepLinkSwitchBoardActivity open(String link) {
        return Robolectric.buildActivity(DeepLinkSwitchBoardActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
    }
}
