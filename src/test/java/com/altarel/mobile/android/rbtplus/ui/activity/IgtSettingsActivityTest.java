/*
 * Opens IgtSettingsActivity in two ways: through the greeting button of the default settings
 * screen, and through the special-flow intent. In each case it taps a greeting by title in the
 * list fragment and reads the picked tone back from the result. pick() serves both paths and
 * returns the activity after the click, so its result code and extras can be checked afterwards.
 */
package com.altarel.mobile.android.rbtplus.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.altarel.mobile.android.rbtplus.ui.RbtPlusApplication;
import com.altarel.mobile.android.rbtplus.ui.StandIn;
import com.altarel.mobile.android.rbtplus.ui.widget.BetterNetworkImageView;
import com.vodafone.android.app.rbt.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.BaseListFragment;
import unnamed.Models;

/** The greeting picker of the settings screens, and of the special flow. */
@RunWith(RobolectricTestRunner.class)
public class IgtSettingsActivityTest {
    private static final String MSISDN = "491701234567";

    @Before
    public void start() {
        StandIn.startSubscriber(MSISDN);
    }

    @Test
    public void aGreetingOfTheShopIsPickedAndReturned() throws Exception {
        Activity settings = Robolectric.buildActivity(DefaultSettingsActivity.class,
                DefaultSettingsActivity.createIntent(RbtPlusApplication.instance)).setup().get();
        settings.findViewById(R.id.settings_igt_button).performClick();
        // The intent is taken from what the settings screen started, so the extras that screen
        // adds are part of the test.
        IgtSettingsActivity a = pick(shadowOf(settings).getNextStartedActivity(), "Hello, please hold");
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("5001", Models.Tone.parseFrom(shadowOf(a).getResultIntent().getByteArrayExtra("selectedIgt")).getId());

        IgtSettingsActivity special = pick(IgtSettingsActivity.createSpecialFlowIntent(RbtPlusApplication.instance), "Out of office");
        assertEquals("5003", Models.Tone.parseFrom(shadowOf(special).getResultIntent().getByteArrayExtra("selectedIgt")).getId());
        // Only the special flow is checked for a background image, and its URL must name that
        // file.
        assertTrue(((BetterNetworkImageView) special.findViewById(R.id.img_special_flow_bg)).getImageURL().contains("bg-greetings.jpg"));
    }

    /** Opens the picker with the intent and taps the greeting of that title. */
    private static IgtSettingsActivity pick(Intent intent, String title) {
        IgtSettingsActivity a = Robolectric.buildActivity(IgtSettingsActivity.class, intent).setup().get();
        BaseListFragment<?, ?> f = (BaseListFragment<?, ?>) a.getSupportFragmentManager().findFragmentByTag("fragment.igtSettings");
        // Waits until the fragment's data is set before using its list view.
        ListView rows = StandIn.await(() -> f.data != null ? (ListView) f.listView : null);
        for (int i = 0; i < rows.getCount(); i++) {
            // Rows whose item is not a Models.Tone are skipped. Every row with a matching title is
            // clicked, with its position also passed as the id.
            if (rows.getItemAtPosition(i) instanceof Models.Tone t && title.equals(t.getTitle())) rows.performItemClick(null, i, i);
        }
        return a;
    }
}
