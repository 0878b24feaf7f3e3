/*
 * Checks that the shuffle picker returns several library tones as one string of ids. A logged-in
 * subscriber buys three tones and opens the picker with the intent fired by the settings button.
 * Two rows are ticked and submitted, and the result joins their ids with ';'.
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

import rbtstub.StubServer;
import unnamed.BaseListFragment;

/** Several library tones picked for shuffle, returned as their ids. */
@RunWith(RobolectricTestRunner.class)
public class ToneSettingsWithShuffleActivityTest {
    private static final String MSISDN = "491701234567";
    private StubServer server;

    @Before
    public void start() {
        // startSubscriber sets up the server with this number already logged in as a subscriber.
        server = StandIn.startSubscriber(MSISDN);
    }

    @Test
    public void tonesPickedForShuffleAreReturnedAsTheirIds() {
        server.approvePayments(MSISDN, 2);
        // Three tones are bought so the library offers more than the two that get picked.
        StandIn.buy("1013", "1004", "1007");
        Activity settings = Robolectric.buildActivity(DefaultSettingsActivity.class,
                DefaultSettingsActivity.createIntent(RbtPlusApplication.instance)).setup().get();
        settings.findViewById(R.id.settings_tone_button).performClick();
        Intent intent = shadowOf(settings).getNextStartedActivity();

        ToneSettingsWithShuffleActivity a = Robolectric.buildActivity(ToneSettingsWithShuffleActivity.class, intent).setup().get();
        BaseListFragment<?, ?> f = (BaseListFragment<?, ?>) a.getSupportFragmentManager().findFragmentByTag("fragment.toneShuffleSettings");
        // Polls until the fragment's data has arrived, then uses its list.
        ListView rows = StandIn.await(() -> f.data != null ? (ListView) f.listView : null);
        // These clicks toggle rows in a multi-pick list, so nothing is returned until submit.
        rows.performItemClick(null, 4, 4);
        rows.performItemClick(null, 3, 3);
        // Only the submit button sets the result, and the test checks it right after the click.
        a.findViewById(R.id.btn_submit).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("1004;1007", shadowOf(a).getResultIntent().getStringExtra("selectedTone"));
    }
}
