/*
 * Tests the quick onboarding screen for a promotion named in remote config. start() sets that
 * name, loads the config and opens the activity the way a caller would. One test walks the list of
 * a promotion that leads to a shop. The other checks that a promotion without a shop sends the
 * user home.
 */
package com.altarel.mobile.android.rbtplus.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.altarel.mobile.android.rbtplus.ui.StandIn;
import com.vodafone.android.app.rbt.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import rbtstub.StubServer;
import unnamed.Models;
import unnamed.OnboardingFragment;

/** Quick onboarding with the promoted shop's tones. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingFlowActivityTest {

    private StubServer server;

    @Before
    public void startStandIn() {
        server = StandIn.start();
    }

    @Test
    public void showsThePromotedShopAndAPickStartsRegistrationForThatTone() {
        OnboardingFlowActivity activity = start("onboarding");
        ListView list = (ListView) ((OnboardingFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("fragment.onboardingFlow")).listView;
        ListAdapter adapter = StandIn.await(list::getAdapter);
        // banner, the six tones of shop 502 (the first promotion of type 0 or 1 that links to a shop), skip footer
        assertEquals(8, adapter.getCount());
        assertEquals("Pop", ((TextView) adapter.getView(0, null, list).findViewById(R.id.txt_promotion_heading)).getText().toString());
        // Position 1 is the first tone, right after the banner row.
        Models.Tone tone = (Models.Tone) adapter.getItem(1);
        assertEquals("1004", tone.getId());

        // Tapping a tone's button starts registration for that tone. It also records in the
        // default shared preferences that onboarding was shown.
        adapter.getView(1, null, list).findViewById(R.id.lbl_common_listitem_tone_button).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(OnboardingFlowAuthenticationActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("com.altarel.mobile.android.rbtplus.REGISTER", next.getAction());
        assertEquals("1004", next.getStringExtra("toneId"));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("onboarding.flow.shown", false));

        // Position 7 is the skip footer after the six tones, and clicking it goes home.
        list.performItemClick(adapter.getView(7, null, list), 7, 7);
        assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aPromotionWithoutAShopGoesHome() {
        OnboardingFlowActivity activity = start("popup");
        // The start of the home screen is awaited rather than read right after setup.
        Intent home = StandIn.await(() -> shadowOf(activity).getNextStartedActivity());
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
    }

    /** The quick onboarding as start-up opens it for the promotion that remote config names. */
    private OnboardingFlowActivity start(String promotion) {
        server.setConfig("onboarding.quick.promotion.name", promotion);
        StandIn.loadConfig();
        // A plain host calls OnboardingFlowActivity.start, and the intent it queues builds the
        // screen. The test therefore sees exactly the extras that start adds.
        Activity caller = Robolectric.setupActivity(Activity.class);
        OnboardingFlowActivity.start(caller);
        return Robolectric.buildActivity(OnboardingFlowActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();
    }
}
