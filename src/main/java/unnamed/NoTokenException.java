/*
 * A Volley error with a fixed message whose type lets callers tell a missing login apart from
 * network or server failures.
 */
package unnamed;

import com.android.volley.VolleyError;

/**
 * Delivered as the error of an authenticated request when there is no token and no stored
 * credentials to log in with, i.e. the user has never logged in. Screens answer it by offering
 * the login instead of an error popup.
 */
public class NoTokenException extends VolleyError {
    public NoTokenException() {
        super("no token and no stored credentials");
    }
}
