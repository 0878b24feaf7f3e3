/*
 * Exercises AuthManager and ProfileManager against the stub server with the looper in PAUSED mode,
 * so posted work runs only when the looper is advanced. ProfileManager.instance.profile, the
 * PlaybackState fields and the AuthManager token are static, so tests clear them first and
 * forgetSession clears them after. passwordLoginThenProfile runs the whole chain. It sends a PIN,
 * reads it back from the server and logs in with it. It then fetches the profile with the new
 * token, and finally builds a fresh AuthManager that must find the stored token on its own.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;


import com.altarel.mobile.android.rbtplus.ui.RbtPlusApplication;
import com.altarel.mobile.android.rbtplus.ui.StandIn;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.util.concurrent.atomic.AtomicReference;

import rbtstub.StubServer;

/**
 * AuthManager and ProfileManager against the stand-in: a profile fetch without login ends in NoTokenException; a PIN
 * login stores the token, and a later start reads it back and refreshes it.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class AuthManagerTest {
    StubServer server;

    @Before
    public void startServer() {
        server = StandIn.start();
    }

    /** The profile cache and the flow state are process-wide: leave none to the next test. */
    @org.junit.After
    public void forgetSession() {
        ProfileManager.instance.profile = null;
        PlaybackState.currentState = null;
        PlaybackState.currentTrack = null;
        // The null check lets teardown run when no AuthManager exists in this process.
        if (AuthManager.instance != null) {
            AuthManager.instance.clearToken();
        }
    }

    @Test
    public void profileWithoutLoginGivesNoToken() throws Exception {
        // static caches outlive the Application of an earlier test
        ProfileManager.instance.profile = null;
        AuthManager.instance.clearToken();
        // Success and error both land in one reference, so the assertion can show whichever one
        // arrived.
        final AtomicReference<Object> result = new AtomicReference<>();
        ProfileManager.fetchProfile(new Response.Listener<CallerSettings.CallerSetting>() {
            @Override public void onResponse(CallerSettings.CallerSetting r) { result.set(r); }
        }, new Response.ErrorListener() {
            @Override public void onErrorResponse(VolleyError e) { result.set(e); }
        });
        StandIn.await(result::get);
        // The assertion message is the result's string form, so a wrong type shows what actually
        // came back.
        assertTrue(String.valueOf(result.get()), result.get() instanceof NoTokenException);
    }

    @Test
    public void passwordLoginThenProfile() throws Exception {
        ProfileManager.instance.profile = null;
        final String msisdn = "49176111222333";
        final AtomicReference<Object> pinResult = new AtomicReference<>();
        java.util.Map<String, String> params = new java.util.HashMap<>();
        params.put("msisdn", msisdn);
        params.put("forAndroidSmsReceiver", "false");
        ProfileUpdateRequest<SetResponse.SetResult> pin = new ProfileUpdateRequest<>(ApiUrls.baseUrl + "/oauth/sendPin",
                SetResponse.SetResult.getDefaultInstance(), r -> pinResult.set(r), e -> pinResult.set(e), params);
        RbtPlusApplication.instance.enqueueRequest(pin);
        StandIn.await(pinResult::get);
        assertTrue(String.valueOf(pinResult.get()), pinResult.get() instanceof SetResponse.SetResult);
        // The PIN is read from the server's record of what it sent, and a missing one fails here.
        String code = server.lastPin(msisdn);
        assertNotNull(code);

        final AtomicReference<String> login = new AtomicReference<>();
        AuthManager.instance.requestToken(new AuthManager.ResultListener() {
            @Override public void onSuccess(AuthManager.AuthMethod method) { login.set("ok"); }
            @Override public void onFailure(int status, String message, Exception e) { login.set("fail " + status + " " + message); }
        }, new AuthManager.PasswordMethod(msisdn, code, true));
        StandIn.await(login::get);
        assertEquals("ok", login.get());
        assertTrue(AuthManager.instance.hasToken());
        // A successful login must leave an entry under fallback-new in the manager's preferences,
        // which the restart below depends on.
        assertNotNull(AuthManager.instance.prefs.getString("fallback-new", null));

        final AtomicReference<Object> result = new AtomicReference<>();
        // Cleared so the fetch goes to the server with the new token instead of returning the
        // cached profile.
        ProfileManager.instance.profile = null;
        ProfileManager.fetchProfile(r -> result.set(r), e -> result.set(e));
        StandIn.await(result::get);
        assertTrue(String.valueOf(result.get()), result.get() instanceof CallerSettings.CallerSetting);
        assertEquals(msisdn, ((CallerSettings.CallerSetting) result.get()).getMsisdn());

        // a new manager (next start) reads the stored refresh token back and refreshes
        AuthManager.instance = new AuthManager(RbtPlusApplication.instance);
        // hasToken is already true before any request is made.
        assertTrue(AuthManager.instance.hasToken());
        ProfileManager.instance.profile = null;
        // Reset so await waits for the new fetch instead of returning the previous profile at
        // once.
        result.set(null);
        ProfileManager.fetchProfile(r -> result.set(r), e -> result.set(e));
        StandIn.await(result::get);
        assertTrue(String.valueOf(result.get()), result.get() instanceof CallerSettings.CallerSetting);
    }
}
