/*
 * Volley request whose headers and form body both come from the AuthManager. The Basic header is
 * read from authHeader, and the token from getToken when Volley builds the body. The reply is
 * passed through as raw bytes.
 */
package unnamed;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.HashMap;
import java.util.Map;

/**
 * Logout request (RFC 7009 style): posts the stored refresh token as form field "token" to the
 * revoke endpoint with the app's client credentials (Basic header). Any 2xx reply counts as
 * revoked; its body is not read, the listener gets the raw reply bytes.
 */
public class AuthRevokeRequest extends Request<Object> {
    public final AuthManager manager;
    public final Response.Listener<Object> listener;

    public AuthRevokeRequest(AuthManager manager, int method, String url, Response.Listener<Object> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.manager = manager;
        this.listener = listener;
    }

    @Override
    public Map<String, String> getHeaders() {
        final Map<String, String> headers = new HashMap<>();
        // Without an authHeader, the request goes out with no Authorization header.
        if (manager.authHeader != null) {
            headers.put("Authorization", manager.authHeader);
        }
        return headers;
    }

    @Override
    protected Map<String, String> getParams() {
        final Map<String, String> params = new HashMap<>();
        // The refresh token is what the device keeps (AuthManager.Token.accessToken holds it).
        final AuthManager.Token token = manager.getToken();
        // With no stored token the body is empty, but the request is still sent.
        if (token != null && token.accessToken != null) {
            params.put("token", token.accessToken);
        }
        return params;
    }

    @Override
    protected Response<Object> parseNetworkResponse(NetworkResponse response) {
        // A reply without a body becomes an empty array, so the listener never receives null.
        final byte[] body = response.data != null ? response.data : new byte[0];
        return Response.success((Object) body, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(Object response) {
        // With no listener, the result is dropped.
        if (listener != null) {
            listener.onResponse(response);
        }
    }
}
