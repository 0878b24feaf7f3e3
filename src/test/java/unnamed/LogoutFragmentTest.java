/*
 * Checks logout from a drawer screen against the StubServer: logout() logs in, opens
 * ShowSubscriptionActivity, triggers showLogoutFragment and waits for the next screen. It then
 * asserts that the server no longer accepts the old token, that AuthManager holds none and that
 * the "fallback-new" preference is gone. The single test runs the helper twice, because the next
 * screen depends on the homepage.allowAnonymousBrowsing config.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;

import com.altarel.mobile.android.rbtplus.ui.RbtPlusApplication;
import com.altarel.mobile.android.rbtplus.ui.StandIn;
import com.altarel.mobile.android.rbtplus.ui.activity.HomeActivity;
import com.altarel.mobile.android.rbtplus.ui.activity.IntroActivity;
import com.altarel.mobile.android.rbtplus.ui.activity.ShowSubscriptionActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import rbtstub.StubServer;

/** Logout from the drawer: the token revoked at the server and dropped here, then the intro page (or Home). */
@RunWith(RobolectricTestRunner.class)
public class LogoutFragmentTest {
    private static final String MSISDN = "491701234567";
    private StubServer server;

    @Before
    public void startStandIn() {
        server = StandIn.start();
        StandIn.loadConfig();
    }

    /** Logs in, logs out from a drawer screen; the screen that comes next. */
    private String logout() {
        StandIn.login(server, MSISDN);
        // Despite its name this holds the access token; it is captured before logout so the server
        // can be asked afterwards whether it still honours it.
        String refresh = AuthManager.instance.getToken().accessToken;
        DrawerActivity activity = Robolectric.buildActivity(ShowSubscriptionActivity.class,
                ShowSubscriptionActivity.createIntent(RbtPlusApplication.instance, "1002")).setup().get();
        // ShowSubscriptionActivity is used as a DrawerActivity, which is where showLogoutFragment
        // is called.
        activity.showLogoutFragment();
        Intent next = StandIn.await(() -> shadowOf(activity).getNextStartedActivity());
        // Exactly these two flags: the next screen starts a fresh task and clears the old one, so
        // Back cannot return to the logged-out screen.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
        // refreshGrant must throw for the old token, which shows it was revoked at the server and
        // not only forgotten locally.
        assertThrows(Exception.class, () -> server.backend().refreshGrant(refresh));
        assertFalse(AuthManager.instance.hasToken());
        assertNull(PreferenceManager.getDefaultSharedPreferences(activity).getString("fallback-new", null));
        return next.getComponent().getClassName();
    }

    @Test
    public void logoutRevokesAndClearsTheTokenAndRestartsAtTheIntroOrHome() {
        assertEquals(IntroActivity.class.getName(), logout());
        // The second logout() logs in again first, because the first call left no token; with
        // anonymous browsing turned on and the config reloaded, the next screen becomes Home.
        server.setConfig("homepage.allowAnonymousBrowsing", "true");
        StandIn.loadConfig();
        assertEquals(HomeActivity.class.getName(), logout());
    }
}
