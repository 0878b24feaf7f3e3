package unnamed;

import com.android.volley.VolleyError;

/**
 * Receives either a result through onSuccess or a RequestError through onError.
 */
public abstract class ResultCallback4<T> {
    public abstract void onSuccess(T result);

    public abstract void onError(VolleyError exception);
}
