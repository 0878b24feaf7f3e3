/*
 * Opens the tone list of one artist against the stub server started in the @Before method, checks
 * the number of listed tones and the first tone's name, and checks that tapping a row starts
 * ShowToneActivity.
 */
package com.altarel.mobile.android.rbtplus.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.altarel.mobile.android.rbtplus.ui.RbtPlusApplication;
import com.altarel.mobile.android.rbtplus.ui.StandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.Models;
import unnamed.ToneListFragment;

/** The tones of one artist. */
@RunWith(RobolectricTestRunner.class)
public class ArtistToneListActivityTest {
    @Before
    public void start() { StandIn.start(); }

    @Test
    public void artistsTonesAreListedAndOpenTheirDetails() {
        ArtistToneListActivity a = Robolectric.buildActivity(ArtistToneListActivity.class,
                ArtistToneListActivity.createIntent(RbtPlusApplication.instance, "Mira Vale")).setup().get();
        ToneListFragment list = (ToneListFragment) a.getSupportFragmentManager().findFragmentByTag("fragment.artistToneList");
        // The fragment loads its data asynchronously, so await retries until data is set and then
        // hands back the fragment's list view.
        ListView rows = StandIn.await(() -> list.data != null ? (ListView) list.listView : null);
        assertEquals(3, rows.getAdapter().getCount());
        assertEquals("Golden Hour", ((Models.Tone) rows.getItemAtPosition(0)).getName());

        // Clicks position 1 with id 1 and no view. The click must start the tone details screen
        // rather than act in place.
        rows.performItemClick(null, 1, 1);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(ShowToneActivity.class.getName(), next.getComponent().getClassName());
    }
}
