/*
 * Searches the stub catalogue through SearchActivity and reads the results from the fragment
 * tagged fragment.search. Its data holds one ShopDetails per section, indexed by
 * SearchFragment.Section. A term that matches one artist and no title is followed through to that
 * artist's tone list. A term with no match fills the recommended-tones section instead.
 */
package com.altarel.mobile.android.rbtplus.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.altarel.mobile.android.rbtplus.ui.RbtPlusApplication;
import com.altarel.mobile.android.rbtplus.ui.StandIn;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.Models;
import unnamed.SearchFragment;

/** Search results by artist and title, and recommended tones when nothing is found. */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {
    @Before
    public void start() { StandIn.start(); }

    @Test
    public void artistAndTitleResultsOrRecommendedTones() {
        StandIn.loadConfig();
        SearchActivity a = search("harbour");
        List<Models.ShopDetails> found = StandIn.await(() -> (List<Models.ShopDetails>) fragment(a).data);
        assertEquals(1, found.get(SearchFragment.Section.ARTIST.index).totalCount);
        assertEquals(0, found.get(SearchFragment.Section.TITLE.index).totalCount);
        ListView rows = (ListView) fragment(a).listView;
        // Position 2 is the first row holding the artist's tone, as the next assertion confirms.
        int artistRow = 2;
        assertEquals("The Harbour Lights", ((Models.Tone) rows.getItemAtPosition(artistRow)).getArtistName());
        // The view passed is only the first child; the position and id arguments select the artist
        // row. The click opens ArtistToneListActivity with the artist's name as an extra.
        rows.performItemClick(rows.getChildAt(0), artistRow, artistRow);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(ArtistToneListActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("The Harbour Lights", next.getStringExtra("artistName"));

        SearchActivity none = search("zzz");
        List<Models.ShopDetails> recommended = StandIn.await(() -> (List<Models.ShopDetails>) fragment(none).data);
        // zzz matches nothing, so the recommended section is filled instead; the stub supplies
        // three tones for it.
        assertEquals(3, recommended.get(SearchFragment.Section.RECOMMENDED_TONES_NO_RESULTS.index).tones.size());
    }

    private static SearchActivity search(String term) {
        return Robolectric.buildActivity(SearchActivity.class, SearchActivity.newIntent(RbtPlusApplication.instance, term)).setup().get();
    }

    private static SearchFragment fragment(SearchActivity a) {
        return (SearchFragment) a.getSupportFragmentManager().findFragmentByTag("fragment.search");
    }
}
