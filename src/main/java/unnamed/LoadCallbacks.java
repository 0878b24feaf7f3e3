/*
 * Holder class for Volley listeners that pass a list fragment's request failures to that fragment.
 */
package unnamed;

import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * Callbacks that report the outcome of a list fragment's own loading.
 */
public final class LoadCallbacks {

    private LoadCallbacks() {
    }

    /**
     * Error listener for the requests a list fragment sends itself (when it loads from more than one
     * source): any failure shows the fragment's error page with its retry button.
     */
    public static final class Callback implements Response.ErrorListener {

        /**
         * Kept for the listener's lifetime, so the fragment stays reachable until the request
         * finishes.
         */
        public final BaseListFragment<?, ?> fragment;

        public Callback(BaseListFragment<?, ?> fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            // A reply that arrives after the view is gone is still recorded; the page shows the
            // error when it is built again.
            fragment.onLoadError(error);
        }
    }
}
