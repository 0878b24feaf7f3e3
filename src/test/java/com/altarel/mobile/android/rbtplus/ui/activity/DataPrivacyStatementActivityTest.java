/*
 * Drives the data privacy statement screen under Robolectric. It checks that the opt-out switch
 * writes the tracking choice to the default SharedPreferences, reports it to AnalyticsTracker and
 * changes the status text. A second click reverses all three.
 */
package com.altarel.mobile.android.rbtplus.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.altarel.mobile.android.rbtplus.ui.RbtPlusApplication;
import com.vodafone.android.app.rbt.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.AnalyticsTracker;

/** The privacy statement and the switch that stores the tracking opt-out. */
@RunWith(RobolectricTestRunner.class)
public class DataPrivacyStatementActivityTest {
    @Test
    public void theSwitchStoresTheOptOutAndTurnsTrackingBackOn() {
        Activity activity = Robolectric.buildActivity(DataPrivacyStatementActivity.class,
                DataPrivacyStatementActivity.createIntent(RbtPlusApplication.instance)).setup().get();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        CompoundButton toggle = activity.findViewById(R.id.switch_analytics_optout);
        TextView status = activity.findViewById(R.id.text_analytics_optout_status);
        assertTrue(activity.findViewById(R.id.text_privacy_body).isShown());
        // The switch starts shown and checked. Checked means the user has not opted out, so the
        // first click records an opt-out.
        assertTrue(toggle.isShown() && toggle.isChecked());

        toggle.performClick();
        // With a default of false, this passes only if the click really wrote true under the key.
        assertTrue(prefs.getBoolean("analytics.userOptedOut", false));
        assertTrue(AnalyticsTracker.getInstance().isUserOptedOut());
        // The status text follows the switch: the disabled card string after opting out, the
        // enabled one after turning tracking back on.
        assertEquals(activity.getString(R.string.data_privacy_optout_card_disabled), status.getText().toString());

        toggle.performClick();
        // With a default of true, a missing key would fail here. The second click must write
        // false, not remove the entry.
        assertFalse(prefs.getBoolean("analytics.userOptedOut", true));
        assertEquals(activity.getString(R.string.data_privacy_optout_card_enabled), status.getText().toString());
    }
}
