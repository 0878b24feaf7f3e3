/*
 * Checks the tutorial's keyword search. Results must arrive page by page, and the tone picked from
 * a later page must come back as serialized Tone bytes. setUp writes a seed file that adds 30
 * "Echo n" tones in their own shop, and it starts the server on that file. The test opens the
 * search from a fragment, lets the footer row load the second page, and clicks the last result.
 */
package com.altarel.mobile.android.rbtplus.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.altarel.mobile.android.rbtplus.ui.StandIn;
import com.vodafone.android.app.rbt.R;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import rbtstub.Seed;
import rbtstub.StubServer;
import unnamed.ApiUrls;
import unnamed.Models;
import unnamed.SearchResultsFragment;

/** The tutorial's paged keyword search, returning the picked tone. */
@RunWith(RobolectricTestRunner.class)
public class TutorialSearchActivityTest {

    private StubServer server;

    /** The seed catalogue plus a shop of 30 tones named "Echo n", so that "echo" finds 31 tones (with "Echoes"). */
    @Before
    public void startStandIn() throws Exception {
        // The seed catalogue is read and the line for shop 599 is appended; the loop then fills in
        // the shop's tone ids.
        StringBuilder seed = new StringBuilder(Files.readString(Seed.locate())).append("\nshop 599 | Echoes | visible | ");
        for (int i = 1; i <= 30; i++) {
            // Each pass puts a tone line at the front, ahead of the shop line, and appends that
            // tone's id and a ';' to the shop line. For i = 1 this adds tone 2001 "Echo 1" and
            // "2001;".
            seed.insert(0, "tone " + (2000 + i) + " | Echo " + i + " | Paging Band | 0.99 | images/e.jpg |\n").append(2000 + i).append(';');
        }
        Path file = Files.createTempFile("seed", ".txt");
        Files.writeString(file, seed);
        // The port comes from the rbtstub.port system property if it is set, and otherwise from
        // the server's default port.
        server = StubServer.start(Integer.getInteger("rbtstub.port", StubServer.DEFAULT_PORT), file);
        // Points the app's API calls at this server.
        ApiUrls.baseUrl = server.baseUrl();
    }

    @After
    public void stopStandIn() {
        server.stop();
    }

    @Test
    public void showsTheResultsPageByPageAndReturnsThePick() throws Exception {
        // A plain FragmentActivity hosts an empty fragment so startForResult has a fragment to
        // start from. The started intent is then read from the host's shadow.
        FragmentActivity caller = Robolectric.setupActivity(FragmentActivity.class);
        Fragment tiles = new Fragment();
        caller.getSupportFragmentManager().beginTransaction().add(tiles, "tiles").commitNow();
        TutorialSearchActivity.startForResult(tiles, 1, "echo");
        TutorialSearchActivity activity = Robolectric.buildActivity(TutorialSearchActivity.class,
                shadowOf(caller).getNextStartedActivity()).setup().get();
        ListView list = (ListView) ((SearchResultsFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("fragment.searchResultsTutorial")).listView;
        ListAdapter adapter = StandIn.await(list::getAdapter);
        // heading, the first 25 tones, the footer that loads the next page
        assertEquals(27, adapter.getCount());
        assertEquals(activity.getString(R.string.search_results_page_heading, "echo"),
                ((TextView) adapter.getView(0, null, list).findViewById(R.id.txt_search_heading)).getText().toString());

        // Rendering the footer row is what loads the next page.
        adapter.getView(26, null, list);
        // After the second page all 31 tones are in, and the footer is gone: 1 + 31 = 32 rows, so
        // item 31 is the last tone.
        StandIn.await(() -> adapter.getCount() == 32);
        Models.Tone last = (Models.Tone) adapter.getItem(31);

        list.performItemClick(adapter.getView(31, null, list), 31, 31);
        // The pick finishes the activity right away with an OK result.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("com.altarel.mobile.android.rbtplus.TONE_SELECTED", result.getAction());
        assertEquals(last.getId(), Models.Tone.parseFrom(result.getByteArrayExtra("selectedTone")).getId());
    }
}
