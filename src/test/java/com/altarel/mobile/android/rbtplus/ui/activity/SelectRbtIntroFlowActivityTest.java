/*
 * Tests the intro-flow tone picker in its special shop. The subscribe step is held on the shared
 * application object, so it is set to SELECT_RBT before each test and reset to NONE after, keeping
 * it out of other tests. PlaybackState.currentState is nulled so that the check of the picked tone
 * sees only this test's pick. start() builds the activity and returns the fragment tagged
 * fragment.rbtSelection, whose list and content flipper the tests then wait on.
 */
package com.altarel.mobile.android.rbtplus.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.altarel.mobile.android.rbtplus.ui.RbtPlusApplication;
import com.altarel.mobile.android.rbtplus.ui.StandIn;
import com.vodafone.android.app.rbt.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import rbtstub.StubServer;
import unnamed.ApiUrls;
import unnamed.PlaybackState;
import unnamed.SpecialFlowFragment;

/** The special tone shop of the intro flow; a pick goes to the subscription. */
@RunWith(RobolectricTestRunner.class)
public class SelectRbtIntroFlowActivityTest {

    private StubServer server;
    private final RbtPlusApplication app = RbtPlusApplication.instance;

    @Before
    public void startStandIn() {
        server = StandIn.start();
        PlaybackState.currentState = null;
        app.setSubscribeStep(RbtPlusApplication.SubscribeStep.SELECT_RBT);
    }

    @After
    public void stopStandIn() {
        app.subscribeStep = RbtPlusApplication.SubscribeStep.NONE;
    }

    @Test
    public void listsTheSpecialShopAndAPickOpensTheSubscriptionForIt() {
        StandIn.loadConfig();
        StandIn.login(server, "491701234567");
        SpecialFlowFragment fragment = start();
        ListView list = (ListView) fragment.listView;
        // Waits for four rows, the size of the stub's special shop, rather than only for an
        // adapter to exist.
        StandIn.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
        assertEquals("Pick your first tone", ((TextView) fragment.getView().findViewById(R.id.text_list_heading)).getText().toString());

        ListAdapter adapter = list.getAdapter();
        // Position 2 is clicked with its own view and id. The chosen tone is then read back from
        // PlaybackState's default detail as id 1005.
        list.performItemClick(adapter.getView(2, null, list), 2, adapter.getItemId(2));
        Intent subscribe = shadowOf(fragment.requireActivity()).getNextStartedActivity();
        assertEquals(SubscribeActivity.class.getName(), subscribe.getComponent().getClassName());
        assertEquals(ApiUrls.pageIntroUrl("subscribeSelectRbt"), subscribe.getStringExtra("webView.url.extra"));
        assertEquals("1005", PlaybackState.currentState.getDefaultDetail().getToneDetail().getToneIds().get(0));
    }

    @Test
    public void withoutLoginTheShopLoadsOnlyWhenAnonymousBrowsingIsAllowed() {
        server.setConfig("homepage.allowAnonymousBrowsing", "false");
        StandIn.loadConfig();
        SpecialFlowFragment fragment = start();
        // Without a login and with anonymous browsing off, the flipper shows child 1 instead of
        // the list; the retry button is pressed from there later.
        StandIn.await(() -> fragment.contentFlipper.getDisplayedChild() == 1);

        server.setConfig("homepage.allowAnonymousBrowsing", "true");
        StandIn.loadConfig();
        // The retry reads the flag from the reloaded configuration. Only with anonymous browsing
        // now allowed do the four rows load.
        fragment.getView().findViewById(R.id.btn_fragment_base_retry).performClick();
        StandIn.await(() -> fragment.listView.getAdapter() != null && fragment.listView.getAdapter().getCount() == 4);
    }

    private SpecialFlowFragment start() {
        SelectRbtIntroFlowActivity activity = Robolectric.buildActivity(SelectRbtIntroFlowActivity.class,
                SelectRbtIntroFlowActivity.newIntent(app)).setup().get();
        return (SpecialFlowFragment) activity.getSupportFragmentManager().findFragmentByTag("fragment.rbtSelection");
    }
}
