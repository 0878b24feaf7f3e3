/*
 * Tests the login screen against the stub server along three paths: an SMS PIN login, a login with
 * the number the network adds to the request, and the error popups for bad numbers, a wrong PIN
 * and too many SMS. Every test first waits in open() for the screen's own silent login round to
 * end, so that round's outcome cannot answer the test's own login. errorShown reads a popup's
 * message and then removes the popup, which leaves the fragment manager clear for the next
 * expected error.
 */
package com.altarel.mobile.android.rbtplus.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.altarel.mobile.android.rbtplus.ui.RbtPlusApplication;
import com.altarel.mobile.android.rbtplus.ui.StandIn;
import com.vodafone.android.app.rbt.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import rbtstub.StubServer;
import unnamed.AuthManager;
import unnamed.AuthenticationFragment;

/** The login screen, by the mobile network and by phone number and SMS PIN. */
@RunWith(RobolectricTestRunner.class)
public class AuthenticationActivityTest {
    private static final String MSISDN = "491701234567";
    private StubServer server;

    @Before
    public void startStandIn() {
        server = StandIn.start();
        // PIN SMS reception is switched on at the server before loadConfig, so the app reads the
        // changed configuration.
        server.setConfig("pin.smsReceiver.enabled", "true");
        StandIn.loadConfig();
    }

    /**
     * The login screen as the app opens it, once its silent mobile login (no number from the network) failed. The
     * screen starts that login when it resumes and shows no change when it fails; until then AuthManager answers a
     * PIN login with that round's outcome (requestToken queues it), so the test waits for the round to end.
     */
    private AuthenticationFragment open() {
        AuthenticationActivity activity = Robolectric.buildActivity(AuthenticationActivity.class,
                AuthenticationActivity.createActionIntent(RbtPlusApplication.instance, "com.altarel.mobile.android.rbtplus.LOGIN")).setup().get();
        AuthenticationFragment f = (AuthenticationFragment) activity.getSupportFragmentManager().findFragmentByTag("fragment.authentication");
        // The first wait needs the flipper on child 2 and a login round queued in AuthManager. The
        // second wait, for its callbacks to empty, marks the end of that round.
        StandIn.await(() -> f.contentFlipper.getDisplayedChild() == 2 && AuthManager.instance.pendingCount > 0);
        StandIn.await(() -> AuthManager.instance.callbacks.isEmpty());
        return f;
    }

    private static void sendPin(AuthenticationFragment f, String number) {
        f.phoneInput.setText(number);
        f.pinButton.performClick();
    }

    /** The message of the error popup on screen, once there is one. */
    private static int errorShown(AuthenticationFragment f) {
        Fragment dialog = StandIn.await(() -> f.getParentFragmentManager().findFragmentByTag("errorDialog"));
        int message = dialog.requireArguments().getInt("messageId");
        // The popup is removed at once with commitNow, so a later call waits for a new popup
        // instead of returning this one again.
        f.getParentFragmentManager().beginTransaction().remove(dialog).commitNow();
        return message;
    }

    @Test
    public void pinLoginStoresTheTokensAndReturnsOk() {
        AuthenticationFragment f = open();
        f.requireView().findViewById(R.id.authentication_page_comfort_button_sms).performClick();
        // The number is typed in local form with a space, yet the PIN is looked up under the
        // international number, so the screen must turn one form into the other.
        sendPin(f, "0170 1234567");
        String pin = StandIn.await(() -> server.lastPin(MSISDN));
        StandIn.await(() -> f.pinInput.getVisibility() == View.VISIBLE);
        StandIn.await(() -> f.smsReceiver == null); // no Play services: the SMS Retriever fails, the PIN is typed in
        f.pinInput.setText(pin);
        f.registerButton.performClick();

        Activity activity = f.requireActivity();
        // Success finishes the activity with RESULT_OK, leaves a block message in AuthManager and
        // stores a value under "fallback-new" in the default preferences.
        StandIn.await(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertNotNull(AuthManager.instance.getBlockMessage());
        assertNotNull(PreferenceManager.getDefaultSharedPreferences(activity).getString("fallback-new", null));
    }

    @Test
    public void mobileLoginTakesTheNumberTheNetworkAdds() {
        server.setConfig("mobile.authentication.allowSilentLogin", "false");
        // The changed setting only reaches the app after loadConfig.
        StandIn.loadConfig();
        AuthenticationFragment f = open();
        // The network number is set only after open(), so the screen's own first round ran without
        // it and only the login started by the button receives it.
        server.setHeaderEnrichmentMsisdn(MSISDN);
        f.requireView().findViewById(R.id.authentication_page_comfort_button_mobile).performClick();

        Activity activity = f.requireActivity();
        StandIn.await(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertNotNull(AuthManager.instance.getBlockMessage());
    }

    @Test
    public void wrongPinInvalidNumberAndTooManySmsEachShowTheirMessage() {
        AuthenticationFragment f = open();
        f.requireView().findViewById(R.id.authentication_page_comfort_button_sms).performClick();
        // A number that is too short, and below one with another country code, each get the
        // invalid-number popup.
        sendPin(f, "0170123");
        assertEquals(R.string.authentication_invalid_phone_number_popup_message, errorShown(f));
        sendPin(f, "+1 555 0100 123");
        assertEquals(R.string.authentication_invalid_phone_number_popup_message, errorShown(f));

        sendPin(f, "+" + MSISDN);
        StandIn.await(() -> f.pinInput.getVisibility() == View.VISIBLE);
        // Whatever PIN the server sent, the typed one differs from it: 4321 when the server's was
        // 1234, otherwise 1234.
        f.pinInput.setText("1234".equals(server.lastPin(MSISDN)) ? "4321" : "1234");
        f.registerButton.performClick();
        assertEquals(R.string.authentication_invalid_pin_code_popup_message, errorShown(f));
        // A refused PIN also clears the PIN field.
        assertTrue(f.pinInput.getText().toString().isEmpty());

        // Each of the four resends is awaited until the progress dialog is gone, so the requests
        // do not overlap. After the first send that makes five SMS, and the next resend is
        // refused.
        for (int i = 0; i < 4; i++) {
            f.resendPinButton.performClick();
            StandIn.await(() -> f.getParentFragmentManager().findFragmentByTag("progressDialog") == null);
        }
        f.resendPinButton.performClick();
        assertEquals(R.string.authentication_too_many_sms_popup_message, errorShown(f));
    }
}
