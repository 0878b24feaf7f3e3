/*
 * A VolleyError subtype, so login failures reach a request's ordinary error listener and can be
 * told apart with instanceof.
 */
package unnamed;

import com.android.volley.VolleyError;

/**
 * Delivered as the error of an authenticated request when logging in for it failed (the stored
 * credentials were refused, or no login method could run).
 */
public class AuthException extends VolleyError {
    public AuthException(String message) {
        super(message);
    }

    public AuthException(String message, Throwable cause) {
        super(message, cause);
    }
}
