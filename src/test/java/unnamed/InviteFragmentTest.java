/*
 * Exercises the home screen's invite tile end to end against the StubServer that StandIn starts.
 * setUp logs an active subscriber in, puts INVITE into the second tile section, taps the tile once
 * it has rendered and checks that a PickContactActivity was requested for a result. Each test then
 * answers that request by hand through Robolectric's shadows: first through the picker and its own
 * phonebook request, then back on HomeActivity. It checks either the SMS intent that follows or
 * that nothing is started, and in both cases the fragment tagged "InviteFragment" must be gone at
 * the end.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;

import com.altarel.mobile.android.rbtplus.ui.Phonebook;
import com.altarel.mobile.android.rbtplus.ui.RbtPlusApplication;
import com.altarel.mobile.android.rbtplus.ui.StandIn;
import com.altarel.mobile.android.rbtplus.ui.activity.HomeActivity;
import com.altarel.mobile.android.rbtplus.ui.activity.PickContactActivity;
import com.vodafone.android.app.rbt.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import rbtstub.Backend;
import rbtstub.StubServer;

/** The home screen's invite tile: pick a contact, send the invite. */
@RunWith(RobolectricTestRunner.class)
public class InviteFragmentTest {
    private static final String MSISDN = "4915112345678";
    private StubServer server;
    private HomeActivity home;
    private ShadowActivity.IntentForResult pick;

    @Before
    public void setUp() {
        server = StandIn.start();
        server.setStatus(MSISDN, Backend.Status.ACTIVE);
        // The server config is set before StandIn.loadConfig, so the home screen built below
        // already sees INVITE in section 2.
        server.setConfig("homepage.tiles.section2", "INVITE");
        StandIn.loadConfig();
        StandIn.login(server, MSISDN);
        home = Robolectric.buildActivity(HomeActivity.class, HomeActivity.createIntent(RbtPlusApplication.instance)).setup().get();
        // The tile is filled in later, inside the first child of homeTiles2; the supplier returns
        // null until that placeholder has children, and the value StandIn.await hands back is the
        // placeholder that is then clicked.
        StandIn.await(() -> {
            ViewGroup placeholder = (ViewGroup) ((ViewGroup) home.findViewById(R.id.homeTiles2)).getChildAt(0);
            return placeholder.getChildCount() > 0 ? placeholder : null;
        }).performClick();
        // Kept so that the picker can be built from this intent and so that the home screen's
        // result is delivered against the same request.
        pick = StandIn.await(() -> shadowOf(home).getNextStartedActivityForResult());
        assertEquals(PickContactActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pickedContactGetsTheInviteByTextMessage() {
        Phonebook.add("Anna", "0170 1234567");
        // The picker is built from the exact intent the home screen sent, so whatever the invite
        // flow put into it reaches the picker.
        PickContactActivity picker = Robolectric.buildActivity(PickContactActivity.class, pick.intent).setup().get();
        ShadowActivity.IntentForResult phonebook = StandIn.await(() -> shadowOf(picker).getNextStartedActivityForResult());
        // Answers the picker's phonebook request with RESULT_OK and a contacts phone-row URI;
        // Phonebook.add runs before the picker is built so the contact exists when this result
        // arrives.
        shadowOf(picker).receiveResult(phonebook.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.contacts/data/phones/1")));
        // The picker's result code and intent are only read after it is finishing, when they are
        // final.
        StandIn.await(picker::isFinishing);

        // The two activities are built separately, so the picker's result does not reach
        // HomeActivity on its own and is forwarded here with the same code and intent.
        shadowOf(home).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        Intent sms = StandIn.await(() -> shadowOf(home).getNextStartedActivity());
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // The contact's "0170 1234567" must arrive as 491701234567: the space dropped and the
        // leading 0 replaced by 49.
        assertEquals("smsto:491701234567", sms.getDataString());
        String body = sms.getStringExtra("sms_body");
        // The account id must appear URL-encoded after utm_campaign (%3D is an encoded '='); the
        // body is the assertion message so a failure prints it.
        assertTrue(body, body.contains("utm_campaign%3D" + server.backend().subscriber(MSISDN).accountId));
        StandIn.await(() -> home.getSupportFragmentManager().findFragmentByTag("InviteFragment") == null);
    }

    @Test
    public void cancelledPickSendsNothingAndEndsTheInvite() {
        // A cancelled pick carries no result intent, hence null.
        shadowOf(home).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        StandIn.await(() -> home.getSupportFragmentManager().findFragmentByTag("InviteFragment") == null);
        // Checked after the fragment is gone, so a start that the cancel path might still make
        // would already be recorded.
        assertNull(shadowOf(home).getNextStartedActivity());
    }
}
