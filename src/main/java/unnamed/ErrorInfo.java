/*
 * Derives the status and the detail text once, in the constructor, from an error that may be null.
 * The final fields give the views a fixed snapshot of that error.
 */
package unnamed;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

/**
 * What went wrong with a request, in the form the error views show: the error itself, the HTTP
 * status (0 without a response) and a short technical detail text.
 */
public class ErrorInfo {
    public final VolleyError error;
    public final int statusCode;
    public final String details;

    public ErrorInfo(Context context, VolleyError error) {
        this.error = error;
        NetworkResponse response = error == null ? null : error.networkResponse;
        this.statusCode = response == null ? 0 : response.statusCode;
        // The cases are tested in this order. A null error leaves details null, connection and
        // timeout errors get fixed words, any other error with a response reads e.g. "HTTP 503",
        // and the rest are named by their class's simple name.
        if (error == null) {
            details = null;
        } else if (error instanceof NoConnectionError) {
            details = "no connection";
        } else if (error instanceof TimeoutError) {
            details = "timeout";
        } else if (statusCode != 0) {
            details = "HTTP " + statusCode;
        } else {
            details = error.getClass().getSimpleName();
        }
    }

    public boolean isNetworkProblem() {
        // True only for no-connection and timeout errors. A null error gives false.
        return error instanceof NoConnectionError || error instanceof TimeoutError;
    }
}
