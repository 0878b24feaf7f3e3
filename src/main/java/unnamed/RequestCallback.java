/*
 * Abstract callback; subclasses handle a typed result in onSuccess and a Volley failure in
 * onError.
 */
package unnamed;

import com.android.volley.VolleyError;

/**
 * Receives either a result through onSuccess or a VolleyError through onError.
 */
public abstract class RequestCallback<T> {
    public abstract void onSuccess(T result);

    public abstract void onError(VolleyError exception);
}
