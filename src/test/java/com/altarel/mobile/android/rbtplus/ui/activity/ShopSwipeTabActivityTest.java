/*
 * Opens the shop tabs against the stub. The test waits for the pager adapter and expects three
 * shop pages, with Charts first. current() finds the page on show by picking the fragment that is
 * both visible and marked user-visible, because a pager keeps neighbouring pages alive as
 * fragments too. After toggleViewMode the same page turns from a tile grid into a list with seven
 * rows.
 */
package com.altarel.mobile.android.rbtplus.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.altarel.mobile.android.rbtplus.ui.RbtPlusApplication;
import com.altarel.mobile.android.rbtplus.ui.StandIn;
import com.vodafone.android.app.rbt.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.ToneListFragment;
import unnamed.ToneTilesFragment;

/** The shop, one tab per shop, grid or list. */
@RunWith(RobolectricTestRunner.class)
public class ShopSwipeTabActivityTest {
    @Before
    public void start() { StandIn.start(); }

    @Test
    public void shopsAreTabsShownAsTilesThenAsList() {
        ShopSwipeTabActivity a = Robolectric.buildActivity(ShopSwipeTabActivity.class,
                ShopSwipeTabActivity.createIntent(RbtPlusApplication.instance)).setup().get();
        StandIn.await(() -> a.pagerAdapter);
        ViewPager pager = a.findViewById(R.id.fragment_container);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("Charts", pager.getAdapter().getPageTitle(0));
        ToneTilesFragment tiles = (ToneTilesFragment) StandIn.await(() -> current(a));
        StandIn.await(() -> tiles.shop);
        assertEquals("Summer Breeze", tiles.tilesAdapter.items.get(0).item.getName());

        a.toggleViewMode();
        // The toggle replaces the fragment, so the test waits until the page on show is a
        // ToneListFragment before casting.
        ToneListFragment list = (ToneListFragment) StandIn.await(() -> current(a) instanceof ToneListFragment ? current(a) : null);
        ListView rows = StandIn.await(() -> list.data != null ? (ListView) list.listView : null);
        assertEquals(7, rows.getAdapter().getCount());
    }

    /**
     * Returns null when no fragment qualifies, so the caller's await keeps polling.
     */
    private static Fragment current(ShopSwipeTabActivity a) {
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (f.isVisible() && f.getUserVisibleHint()) return f;
        return null;
    }
}
