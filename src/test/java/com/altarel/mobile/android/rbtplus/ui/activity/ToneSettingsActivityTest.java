/*
 * Checks the ringback tone picker reached from the default settings screen. setUp logs in an
 * active subscriber with the config loaded. The test buys two tones so the library has rows, opens
 * the picker with the intent the settings button fires, and picks first a tone and then the
 * shuffle row on a second instance. The picker returns the tone id as a string extra, while
 * shuffle is signalled by the result's action.
 */
package com.altarel.mobile.android.rbtplus.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.altarel.mobile.android.rbtplus.ui.RbtPlusApplication;
import com.altarel.mobile.android.rbtplus.ui.StandIn;
import com.vodafone.android.app.rbt.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import rbtstub.Backend;
import rbtstub.StubServer;
import unnamed.BaseListFragment;
import unnamed.Models;

/** The ringback tone picker: the library's tones, and shuffle. */
@RunWith(RobolectricTestRunner.class)
public class ToneSettingsActivityTest {
    private static final String MSISDN = "491701234567";
    private StubServer server;

    @Before
    public void start() {
        server = StandIn.start();
        server.setStatus(MSISDN, Backend.Status.ACTIVE);
        // Set before loadConfig so that the loaded config includes it.
        server.setConfig("max.playlist.size", "1");
        StandIn.loadConfig();
        StandIn.login(server, MSISDN);
    }

    @Test
    public void aLibraryToneOrShuffleIsPickedAndReturned() {
        server.approvePayments(MSISDN, 1);
        // Buys two tones so the picker's library section has rows to show.
        StandIn.buy("1013", "1004");
        Activity settings = Robolectric.buildActivity(DefaultSettingsActivity.class,
                DefaultSettingsActivity.createIntent(RbtPlusApplication.instance)).setup().get();
        settings.findViewById(R.id.settings_tone_button).performClick();
        // The intent the settings button fires is kept and reused to build both picker instances.
        Intent intent = shadowOf(settings).getNextStartedActivity();

        ToneSettingsActivity a = Robolectric.buildActivity(ToneSettingsActivity.class, intent).setup().get();
        ListView rows = rows(a);
        // Rows 2 and 3 hold the bought tones; the names come from the seed catalogue.
        assertEquals("Welcome Gift", ((Models.Tone) rows.getItemAtPosition(2)).getName());
        assertEquals("Golden Hour", ((Models.Tone) rows.getItemAtPosition(3)).getName());
        // A null view is enough here, because the click is resolved from the position.
        rows.performItemClick(null, 3, 3);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // Unlike other pickers, this result carries the tone id as a plain string.
        assertEquals("1004", shadowOf(a).getResultIntent().getStringExtra("selectedTone"));

        // A second instance is built because the first has already finished with its result.
        ToneSettingsActivity b = Robolectric.buildActivity(ToneSettingsActivity.class, intent).setup().get();
        ListView more = rows(b);
        // Position 4 is the shuffle row, which is clicked with a real view from the adapter.
        more.performItemClick(more.getAdapter().getView(4, null, more), 4, 4);
        assertEquals("com.altarel.mobile.android.rbtplus.SHUFFLE_SELECTED", shadowOf(b).getResultIntent().getAction());
    }

    private static ListView rows(ToneSettingsActivity a) {
        BaseListFragment<?, ?> f = (BaseListFragment<?, ?>) a.getSupportFragmentManager().findFragmentByTag("fragment.toneSettings");
        // The lambda returns null until the fragment's data has loaded, and StandIn.await keeps
        // polling until it gets a value.
        return StandIn.await(() -> f.data != null ? (ListView) f.listView : null);
    }
}
