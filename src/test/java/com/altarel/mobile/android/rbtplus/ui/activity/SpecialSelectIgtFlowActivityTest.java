/*
 * Drives the special-shop greeting picker along its two entry routes and checks where the pick
 * ends up. Both tests build the activity under Robolectric, wait for the fragment's list to fill
 * from the stub server, and then click a row through pick. During subscription the pick is stored
 * in the static PlaybackState and the subscribe screen is started. For a logged-in active
 * subscriber who arrives by deep link, the pick is saved on the backend as the default greeting
 * and handed back to the caller as serialized Tone bytes.
 */
package com.altarel.mobile.android.rbtplus.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.altarel.mobile.android.rbtplus.ui.RbtPlusApplication;
import com.altarel.mobile.android.rbtplus.ui.StandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import rbtstub.Backend;
import rbtstub.StubServer;
import unnamed.BaseListFragment;
import unnamed.Models;
import unnamed.PlaybackState;

/** The special shop's greetings, picked while subscribing or by a subscriber. */
@RunWith(RobolectricTestRunner.class)
public class SpecialSelectIgtFlowActivityTest {

    private static final String MSISDN = "491701234567";
    private StubServer server;
    /**
     * This is the process-wide application singleton, so a subscribe step set in one test stays
     * set for later tests until stopStandIn resets it.
     */
    private final RbtPlusApplication app = RbtPlusApplication.instance;

    @Before
    public void startStandIn() {
        server = StandIn.start();
    }

    @After
    public void stopStandIn() {
        // Puts the subscribe step back to NONE so the next test does not begin inside a
        // subscription flow.
        app.subscribeStep = RbtPlusApplication.SubscribeStep.NONE;
    }

    @Test
    public void whileSubscribingThePickedGreetingGoesToTheSubscription() {
        // The step is set before the activity is built, so the activity sees the subscription flow
        // from its first creation.
        app.setSubscribeStep(RbtPlusApplication.SubscribeStep.SELECT_IGT);
        SpecialSelectIgtFlowActivity activity = Robolectric.buildActivity(SpecialSelectIgtFlowActivity.class,
                SpecialSelectIgtFlowActivity.createIntent(app)).setup().get();
        ListView list = list(activity);
        // heading, the three greetings of shop 522
        assertEquals(4, list.getAdapter().getCount());

        // Position 0 is the heading, so position 2 is the second greeting, which is why 5002 is
        // expected below.
        pick(list, 2);
        Intent subscribe = shadowOf(activity).getNextStartedActivity();
        assertEquals(SubscribeActivity.class.getName(), subscribe.getComponent().getClassName());
        // The pick is read from the static PlaybackState, not from the started intent.
        assertEquals("5002", PlaybackState.currentState.getDefaultDetail().getToneId());
    }

    @Test
    public void aSubscriberFromTheDeepLinkGetsThePickAsDefaultGreeting() throws Exception {
        StandIn.login(server, MSISDN);
        // The deep-link route is for an existing subscriber, so a login and an ACTIVE status come
        // first.
        server.setStatus(MSISDN, Backend.Status.ACTIVE);
        SpecialSelectIgtFlowActivity activity = Robolectric.buildActivity(SpecialSelectIgtFlowActivity.class,
                DeepLinkSwitchBoardActivity.resolveIntent(Uri.parse("rbtplus://settings/selectSpecialIgt"), app)).setup().get();

        pick(list(activity), 3);
        // The default greeting is saved over the network, so the test waits for the activity to
        // finish before it checks the backend and the result.
        StandIn.await(activity::isFinishing);
        assertEquals("5003", server.backend().subscriber(MSISDN).defaultDetail.igtId);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The result carries the tone as protobuf bytes under "selectedTone", and
        // Models.Tone.parseFrom reads them back.
        assertEquals("5003", Models.Tone.parseFrom(shadowOf(activity).getResultIntent().getByteArrayExtra("selectedTone")).getId());
    }

    private static ListView list(SpecialSelectIgtFlowActivity activity) {
        // Finds the list fragment by its tag and reads its listView field directly.
        ListView list = (ListView) ((BaseListFragment<?, ?>) activity.getSupportFragmentManager()
                .findFragmentByTag("fragment.specialIgtFlow")).listView;
        // A count above 1 means at least one greeting has arrived after the heading row.
        StandIn.await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
        return list;
    }

    private static void pick(ListView list, int position) {
        ListAdapter adapter = list.getAdapter();
        // A row view built through adapter.getView with a null convertView gives performItemClick
        // the kind of view the list itself would pass.
        list.performItemClick(adapter.getView(position, null, list), position, adapter.getItemId(position));
    }
}
