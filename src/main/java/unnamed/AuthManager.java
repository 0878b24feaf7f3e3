/*
 * Manages the app's access token. It loads the token from shared preferences, where it is stored
 * encrypted. It obtains or refreshes the token through a chain of auth methods and reports each
 * outcome to queued listeners. requestToken queues a listener; when that listener is the first
 * waiting, it tries each method in turn until one sends a request. A failed request reaches
 * onErrorResponse, which maps it to a status code and calls failAll to clear the token and notify
 * every queued listener. The token field is filled lazily by getToken through loadToken, reset by
 * clearToken, and written back encrypted by saveFallback. PasswordMethod and ThreeGMethod reach
 * the manager through the static instance field, so it must be set before they run.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;

import com.altarel.mobile.android.rbtplus.ui.RbtPlusApplication;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthManager implements Response.ErrorListener {
    /**
     * Built once in the static block from a Base64 constant. It is combined with the client id in
     * the constructor to form authHeader.
     */
    public static final String key;

    /**
     * Read by PasswordMethod and ThreeGMethod, so it must refer to a manager before either of them
     * executes.
     */
    public static AuthManager instance;

    static {
        // the key is stored XOR-masked with powers of 17
        byte[] bytes = Base64.decode("NGtUVisrMjn0o/bSk7uTgnlrGVwH", 0);
        // v runs 1, 17, 289, ... and overflows freely as an int; the compound ^= narrows the
        // result back to a byte, so only the low 8 bits of v affect each byte.
        for (int i = 0, v = 1; i < bytes.length; ++i, v *= 17) {
            bytes[i] ^= v;
        }
        // Decodes the unmasked bytes with the platform default charset.
        key = new String(bytes);
    }

    /**
     * Incremented each time requestToken starts a new round, that is, when the listener list was
     * empty.
     */
    public int pendingCount;
    /**
     * null means not loaded yet, which makes getToken call loadToken. clearToken stores
     * EMPTY_TOKEN instead of null, so a cleared token is not reloaded from preferences.
     */
    public Token token = null;

    /**
     * Listeners waiting on the round in progress. A non-empty list means a round is running, so
     * requestToken only appends to it. failAll swaps in a fresh list under the lock.
     */
    public ArrayList<ResultListener> callbacks = new ArrayList<>();

    /**
     * Shared no-token value with no method, no access token and no block.
     */
    public static final Token EMPTY_TOKEN = new Token(null, null);

    /**
     * Tried in order: refresh with the stored token first, then silent login over the mobile
     * network, but only when the remote flag allows it.
     */
    public final List<AuthMethod> defaultMethods = Arrays.asList(
        new RefreshTokenMethod(),
        new ThreeGMethod(true)
    );
    /**
     * loadToken uses this list only to map a stored method name back to an instance. Its
     * PasswordMethod has null credentials.
     */
    public final List<AuthMethod> passwordMethods = Arrays.asList(
        new RefreshTokenMethod(),
        new ThreeGMethod(true),
        new PasswordMethod(null, null, false)
    );
    public final String authHeader;
    public final Context context;
    public final SharedPreferences prefs;
    public final TokenCipher cipher = new TokenCipher();

    public AuthManager(Context context) {
        this.context = context.getApplicationContext();
        prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        // HTTP Basic credential built from the client id and key. NO_WRAP keeps the Base64 text on
        // one line, as a header value requires.
        authHeader = "Basic " + Base64.encodeToString(("YOUR_CLIENT_ID:" + key).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /**
     * Drops a block message while keeping the method and access token. The rebuilt token has
     * blockUntil 0, so no block applies afterwards.
     */
    public final synchronized void resetBlock() {
        Token token = getToken();
        if (token.blockMessage != null) this.token = new Token(token.lastMethod, token.accessToken);
    }

    /**
     * Synchronized so that two first calls cannot both load the token. loadToken ends by either
     * assigning a token or calling clearToken.
     */
    public synchronized Token getToken() {
        if (this.token == null) loadToken();
        return token;
    }

    /**
     * True when there is an access token or a block that has not yet expired.
     */
    public final boolean hasToken() {
        Token token = getToken();
        return token.accessToken != null || token.getBlockMessage() != null;
    }

    /**
     * Uses ANDROID_ID, or "no-sim-key" when it is empty. This id keys the encryption of the
     * new-format stored token.
     */
    public String getDeviceId() {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(androidId)) androidId = "no-sim-key";
        return androidId;
    }

    /**
     * Allows only a connected network of one of the mobile types. The subtype is then tested
     * against a remote bitmask: for subtype 13, bit 1<<13 (8192) set in the config value means the
     * network is refused.
     */
    public boolean isNetworkAllowed() {
        ConnectivityManager cm = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni == null || !ni.isConnected()) return false;

        switch (ni.getType()) {
            case ConnectivityManager.TYPE_MOBILE:
            case ConnectivityManager.TYPE_MOBILE_MMS:
            case ConnectivityManager.TYPE_MOBILE_SUPL:
            case ConnectivityManager.TYPE_MOBILE_DUN:
            case ConnectivityManager.TYPE_MOBILE_HIPRI:
                break;
            default:
                return false;
        }

        int forbidden = RemoteConfig.authentication3gForbiddenNetworks.getValue();
        return (forbidden & (1 << ni.getSubtype())) == 0;
    }

    /**
     * Returns null without the phone-state permission or on Android Q and later. Otherwise it
     * calls getSubscriberId by reflection; any failure is logged and yields null.
     */
    public static String getSimSubscriberId(Context context) {
        if (!Logger.hasPhoneStatePermission(context)) return null;
        String result = null;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            Object tm = context.getSystemService(Context.TELEPHONY_SERVICE);
            try {
                Method get = tm.getClass().getMethod("getSubscriberId");
                result = (String) get.invoke(tm);
            } catch (Exception e) {
                Logger.logException(e);
            }
        }

        return result;
    }

    /**
     * Returns null when the configured URL is empty or malformed, or when the configured method is
     * not GET, POST or PUT.
     */
    public final AuthRequest buildRequest() {
        String url = RemoteConfig.mobileAuthenticationUrl.getValue();
        if (TextUtils.isEmpty(url)) return null;

        try {
            // The trailing slash on the base makes a relative value resolve beneath the base path
            // instead of replacing its last segment. An absolute configured URL replaces the base
            // entirely.
            URL base = new URL(new URL(ApiUrls.baseUrl + "/"), url);
            url = base.toExternalForm();
        } catch (MalformedURLException e) {
            Logger.logException(e);
            return null;
        }

        // request method codes: 0 GET, 1 POST, 2 PUT
        int method;
        // Locale.ROOT makes "post" match "POST" on every device locale.
        String methodName = RemoteConfig.mobileAuthenticationMethod.getValue().toUpperCase(Locale.ROOT);
        switch (methodName) {
            case "GET":
                method = Request.Method.GET;
                break;

            case "POST":
                method = Request.Method.POST;
                break;

            case "PUT":
                method = Request.Method.PUT;
                break;

            default:
                return null;
        }

        // This remote flag becomes the request's retryOnFailure setting.
        boolean retryOnFailure = RemoteConfig.mobileAuthenticationScc.getValue();
        return new AuthRequest(url, method, retryOnFailure);
    }

    @Override
    public void onErrorResponse(final VolleyError error) {
        if (error instanceof ParseError) {
            failAll(error, -101, "error parsing JSON response");
        } else if (error.networkResponse != null) {
            int status = error.networkResponse.statusCode;
            String errorMessage = null;
            // The body is read only for a 400 with a JSON content type. Its error_description is
            // kept only when error equals invalid_grant.
            if (status == 400 && error.networkResponse.data != null && "application/json".equalsIgnoreCase(UiUtils.getContentType(error.networkResponse))) {
                String body = new String(error.networkResponse.data, StandardCharsets.UTF_8);
                try {
                    JSONObject json = new JSONObject(body);

                    String errorType = json.getString("error");
                    if ("invalid_grant".equals(errorType)) errorMessage = json.getString("error_description");
                } catch (JSONException e) {
                    Logger.logException(e);
                }
            }

            if ("invalid pin".equals(errorMessage)) {
                failAll(error, -103, errorMessage);
            } else if ("too many failed attempts".equals(errorMessage)) {
                failAll(error, -104, errorMessage);
            } else {
                failAll(error, status, "authentication failed with status " + status);
            }
        } else {
            failAll(error, -102, "connection error");
        }
    }

    /**
     * Prefers the legacy "fallback" entry and falls back to "fallback-new". The decrypted text
     * must be a JSON object holding "r" (the token) and "m" (the method name). If no entry exists
     * or any step fails, the error is logged and clearToken removes both entries.
     */
    public void loadToken() {
        String fallback = prefs.getString("fallback", null);
        boolean newType = false;
        if (TextUtils.isEmpty(fallback)) {
            fallback = prefs.getString("fallback-new", null);
            newType = true;
        }

        String deviceId = null;
        // The new format is keyed by ANDROID_ID and the legacy one by the SIM subscriber id. On Q
        // and later the legacy key gets no id and becomes "no-sim-key".
        if (newType || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) deviceId = newType ? getDeviceId() : getSimSubscriberId(context);
        if (TextUtils.isEmpty(deviceId)) deviceId = "no-sim-key";

        if (!TextUtils.isEmpty(fallback)) {
            try {
                String fallbackInfo = cipher.decrypt(deviceId, fallback, newType);
                // Decrypted text that does not look like a JSON object is not parsed and leads to
                // clearToken.
                if (fallbackInfo.startsWith("{") && fallbackInfo.endsWith("}")) {
                    JSONObject json = new JSONObject(fallbackInfo);
                    String token = json.getString("r");
                    String methodName = json.getString("m");

                    AuthMethod method = null;
                    // An empty or unknown name leaves the method null; the token is still loaded.
                    if (!TextUtils.isEmpty(methodName)) {
                        for (AuthMethod am : passwordMethods) {
                            if (am.getName().equals(methodName)) {
                                method = am;
                                break;
                            }
                        }
                    }

                    this.token = new Token(method, token);
                    return;
                }
            } catch (Exception e) {
                Logger.logException(e);
            }
        }

        clearToken();
    }

    /**
     * Storing EMPTY_TOKEN rather than null stops getToken from reloading the entries that are
     * deleted here.
     */
    public final synchronized void clearToken() {
        token = EMPTY_TOKEN;
        prefs.edit().remove("fallback-new").remove("fallback").apply();
    }

    /**
     * A null method means the default chain. Only the first listener starts a round; later
     * listeners join it and get its result. The lock is released before the methods run, since
     * they call getToken and the request may complete on another thread. A method returning true
     * has sent a request whose result arrives later. When no method sends, every listener fails
     * with -100.
     */
    public void requestToken(ResultListener callback, AuthMethod method) {
        List<AuthMethod> methods = method == null ? defaultMethods : Collections.singletonList(method);
        synchronized (this) {
            if (callbacks.isEmpty()) {
                callbacks.add(callback);
                pendingCount++;
            } else {
                callbacks.add(callback);
                return;
            }
        }
        for (AuthMethod am : methods) {
            if (am.execute()) return;
        }

        failAll(null, -100, "no available method");
    }

    public final String getBlockMessage() {
        return getToken().getBlockMessage();
    }

    /**
     * Each listener runs in its own try/catch, so one that throws is logged and does not stop the
     * rest.
     */
    public void notifyCallbacks(ArrayList<ResultListener> callbacks, boolean success, int status, String message, Exception e, AuthMethod method) {
        for (ResultListener cb : callbacks) {
            try {
                if (success) {
                    cb.onSuccess(method);
                } else {
                    cb.onFailure(status, message, e);
                }
            } catch (Throwable th) {
                Logger.logException(th);
            }
        }
    }

    /**
     * The list is swapped under the lock, and listeners are notified after the lock is released. A
     * listener that calls requestToken therefore starts a new round instead of joining the
     * finished one.
     */
    public void failAll(Exception e, int status, String message) {
        ArrayList<ResultListener> cbs;
        synchronized (this) {
            clearToken();
            cbs = callbacks;
            callbacks = new ArrayList<>();
        }

        notifyCallbacks(cbs, false, status, message, e, null);
    }

    /**
     * An empty token deletes both stored entries. Otherwise the JSON {"r","m"} is encrypted with
     * ANDROID_ID and stored under "fallback-new", and the legacy "fallback" entry is removed, so
     * each save moves to the new format. If encryption fails, the error is logged and preferences
     * are left unchanged.
     */
    public synchronized void saveFallback(String token, AuthMethod authMethod) {
        if (TextUtils.isEmpty(token)) {
            prefs.edit().remove("fallback-new").remove("fallback").apply();
            return;
        }
        String deviceId = getDeviceId();

        try {
            JSONObject json = new JSONObject();
            if (!TextUtils.isEmpty(token)) json.put("r", token);
            if (authMethod != null) json.put("m", authMethod.getName());

            String data = cipher.encrypt(deviceId, json.toString());
            prefs.edit().remove("fallback").putString("fallback-new", data).apply();
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    public static void sendRequest(final AuthManager mgr,
                                   String url, int method,
                                   Map<String, String> params, boolean retryOnFailure,
                                   final boolean persistToken, final AuthMethod authMethod) {
        // The manager is passed twice: as the owner and as the Volley error listener, since it
        // implements ErrorListener.
        TokenRequest request = new TokenRequest(mgr, method, url, mgr, params, retryOnFailure, persistToken, authMethod);

        request.cacheable = false;
        RbtPlusApplication.instance.enqueueRequest(request);
    }

    /**
     * Receives one call per round. onSuccess gets the method that succeeded; onFailure gets a
     * status from onErrorResponse, or -100 when no method could send.
     */
    public interface ResultListener {
        void onSuccess(AuthMethod method);

        void onFailure(int status, String message, Exception e);
    }

    /**
     * Immutable snapshot of the auth state. Changes replace the whole object.
     */
    public static final class Token {
        public final String accessToken;
        public final String blockMessage;
        public final long blockUntil;
        public final AuthMethod lastMethod;

        public Token() {
            this(null, null);
        }

        public Token(AuthMethod lastMethod, String accessToken) {
            this(lastMethod, accessToken, null, 0);
        }

        public Token(AuthMethod lastMethod, String accessToken, String blockMessage, long blockUntil) {
            this.lastMethod = lastMethod;
            this.accessToken = accessToken;
            this.blockMessage = blockMessage;
            this.blockUntil = blockUntil;
        }

        /**
         * Returns the message only while SystemClock.elapsedRealtime is before blockUntil, so
         * blockUntil must be on that clock. With blockUntil set 5000 ms ahead, the message is
         * returned for five seconds and null afterwards.
         */
        public String getBlockMessage() {
            long time = 0;
            if (blockMessage != null) {
                time = SystemClock.elapsedRealtime();
                time = blockUntil - time;
                if (time <= 0) time = 0;
            }

            if (time > 0) return blockMessage;
            return null;
        }
    }

    /**
     * execute returns true only when it sent a request. false tells requestToken to try the next
     * method.
     */
    public abstract static class AuthMethod {
        public abstract boolean execute();

        public abstract String getName();
    }

    /**
     * Sends a password grant with the given credentials and always reports that it sent a request.
     * persistToken is forwarded to the token request.
     */
    public static class PasswordMethod extends AuthMethod {
        public final String username;
        public final String password;
        public final boolean persistToken;

        public PasswordMethod(String username, String password, boolean persistToken) {
            this.username = username;
            this.password = password;
            this.persistToken = persistToken;
        }

        @Override
        public String getName() {
            return "Password";
        }

        @Override
        public boolean execute() {
            Map<String, String> params = new HashMap<>();
            params.put("grant_type", GrantType.PASSWORD.value);
            params.put("username", username);
            params.put("password", password);

            String url = ApiUrls.baseUrl + "/oauth/token";
            AuthManager.sendRequest(AuthManager.instance, url, Request.Method.POST, params, true, persistToken, this);
            return true;
        }
    }

    /**
     * An inner class, so it uses its owning manager rather than the static instance. It is skipped
     * when no access token is stored, and it always asks for the result to be persisted.
     */
    public final class RefreshTokenMethod extends AuthMethod {
        @Override
        public String getName() {
            return "RefreshToken";
        }

        @Override
        public boolean execute() {
            String refreshToken = getToken().accessToken;
            if (refreshToken == null) return false;

            String url = ApiUrls.baseUrl + "/oauth/token";

            Map<String, String> params = new HashMap<>();
            params.put("grant_type", GrantType.REFRESH_TOKEN.value);
            params.put("refresh_token", refreshToken);

            AuthManager.sendRequest(AuthManager.this, url, Request.Method.POST, params, true, true, this);
            return true;
        }
    }

    /**
     * Silent login over the mobile network with no parameters and no persisting. It is skipped
     * when requireEnabled is set and the remote flag is off, when buildRequest gives null, or when
     * isNetworkAllowed is false.
     */
    public static class ThreeGMethod extends AuthMethod {
        public final boolean requireEnabled;

        public ThreeGMethod(boolean requireEnabled) {
            this.requireEnabled = requireEnabled;
        }

        @Override
        public String getName() {
            return "3G";
        }

        @Override
        public boolean execute() {
            if (requireEnabled && !RemoteConfig.mobileAuthenticationAllowSilentLogin.getValue()) return false;
            AuthRequest request = AuthManager.instance.buildRequest();
            if (request == null) return false;

            if (!AuthManager.instance.isNetworkAllowed()) return false;

            Map<String, String> params = Collections.emptyMap();
            AuthManager.sendRequest(AuthManager.instance, request.url, request.method, params, request.retryOnFailure, false, this);
            return true;
        }
    }

    /**
     * Resolved URL, Volley method code and retry flag, as produced by buildRequest.
     */
    public final class AuthRequest {
        public final String url;
        public final int method;
        public final boolean retryOnFailure;

        public AuthRequest(String url, int method, boolean retryOnFailure) {
            this.url = url;
            this.method = method;
            this.retryOnFailure = retryOnFailure;
        }
    }
}
