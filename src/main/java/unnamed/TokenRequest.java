/*
 * Volley request that posts form parameters to a token endpoint and turns the JSON reply into the
 * manager's token. parseNetworkResponse only checks that access_token is present. deliverResponse
 * then builds the Token, swaps the manager's token and waiting callbacks in one synchronized
 * block, optionally saves the refresh token, and notifies the drained callbacks. Failures reach
 * the error listener given to the constructor.
 */
package unnamed;

import android.os.SystemClock;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.toolbox.HttpHeaderParser;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * A request to the token endpoint (OAuth 2 token grant, or the 3G login URL). The form
 * parameters carry the grant; the client is identified by the manager's Basic header. A JSON
 * reply {"access_token", "expires_in", "refresh_token"} becomes the manager's token (the refresh
 * token stored encrypted when persistToken or by config), and every caller waiting in the manager
 * is told of the success. Errors go to the error listener (the manager), which fails all callers.
 */
public class TokenRequest extends Request<JSONObject> {
    public final AuthManager manager;
    public final Map<String, String> params;
    public final boolean retryOnFailure;
    public final boolean persistToken;
    public final AuthManager.AuthMethod authMethod;
    /** Token replies are never cached (the request is made uncacheable when created). */
    public boolean cacheable = false;

    public TokenRequest(AuthManager manager, int method, String url, Response.ErrorListener errorListener,
                        Map<String, String> params, boolean retryOnFailure, boolean persistToken,
                        AuthManager.AuthMethod authMethod) {
        super(method, url, errorListener);
        this.manager = manager;
        this.params = params;
        this.retryOnFailure = retryOnFailure;
        this.persistToken = persistToken;
        this.authMethod = authMethod;
        // Field initializers run before this constructor body, so cacheable is already false here.
        setShouldCache(cacheable);
    }


    /** Without retryOnFailure, a failed attempt is not repeated whatever policy the queue sets. */
    @Override
    public Request<?> setRetryPolicy(RetryPolicy retryPolicy) {
        if (!retryOnFailure && retryPolicy != null) {
            // The timeout of the given policy is kept, but retries drop to zero and the backoff
            // multiplier to 1, so a failed attempt goes straight to the error listener.
            retryPolicy = new DefaultRetryPolicy(retryPolicy.getCurrentTimeout(), 0, 1f);
        }
        return super.setRetryPolicy(retryPolicy);
    }

    @Override
    public Map<String, String> getParams() {
        return params;
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Accept", "application/json");
        headers.put("Authorization", manager.authHeader);
        return headers;
    }

    @Override
    public Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // The body is decoded as UTF-8 whatever charset the response headers name.
            String body = new String(response.data, StandardCharsets.UTF_8);
            JSONObject json = new JSONObject(body);
            // A well-formed JSON reply without access_token, such as an error object, becomes a
            // ParseError, so it reaches the error listener instead of deliverResponse.
            if (!json.has("access_token")) {
                return Response.error(new ParseError(response));
            }
            return Response.success(json, HttpHeaderParser.parseCacheHeaders(response));
        } catch (JSONException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    public void deliverResponse(JSONObject json) {
        String accessToken = json.optString("access_token", null);
        // An explicit JSON null counts as absent, since optString alone would return the text
        // "null" for it.
        String refreshToken = json.isNull("refresh_token") ? null : json.optString("refresh_token", null);
        // A reply without expires_in is taken to last 3600 seconds.
        long expiresIn = json.optLong("expires_in", 3600L);
        if (refreshToken == null) {
            // A grant without a new refresh token keeps the one in use.
            refreshToken = manager.getToken().accessToken;
        }
        AuthManager.Token token = new AuthManager.Token(authMethod, refreshToken, accessToken,
                SystemClock.elapsedRealtime() + expiresIn * 1000L);
        ArrayList<AuthManager.ResultListener> callbacks;
        // Token and waiting list change together while the manager's lock is held; the drained
        // list is then notified after the lock is released.
        synchronized (manager) {
            manager.token = token;
            callbacks = manager.callbacks;
            manager.callbacks = new ArrayList<>();
        }
        // Config authentication.always.store.refresh.token keeps it whatever the login screen's
        // (then hidden) stay-logged-in box says; mobile-network tokens are never kept.
        if (persistToken || (RemoteConfig.authenticationAlwaysStoreRefreshToken.getValue() && !(authMethod instanceof AuthManager.ThreeGMethod))) {
            manager.saveFallback(refreshToken, authMethod);
        }
        // Every drained caller hears success with status 200 and the method that produced the
        // token.
        manager.notifyCallbacks(callbacks, true, 200, null, null, authMethod);
    }
}
