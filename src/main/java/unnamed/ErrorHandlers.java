/*
 * Holds Volley error listeners that pass a request failure on to a screen. The constructor is
 * private, so only the nested types are used.
 */
package unnamed;

import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * Ready-made error listeners for screens.
 */
public final class ErrorHandlers {
    private ErrorHandlers() {
    }

    /**
     * Shows the fragment's error handling (the common error popup, or the login offer for a user
     * without token) for a failed request, through the fragment's runner.
     */
    public static class FragmentErrorListener implements Response.ErrorListener {
        public final BaseFragment fragment;

        public FragmentErrorListener(BaseFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onErrorResponse(final VolleyError error) {
            // handleError is not called here. It is posted through the fragment's runner, so it
            // runs whenever that runner runs the task. The error parameter is final so the
            // Runnable can capture it.
            fragment.runner.execute(new Runnable() {
                @Override
                public void run() {
                    fragment.handleError(error);
                }
            });
        }
    }
}
