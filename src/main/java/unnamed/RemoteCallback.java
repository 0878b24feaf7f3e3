package unnamed;

import android.os.IInterface;

/**
 * Binder interface that receives a result.
 */
public interface RemoteCallback extends IInterface {
    /**
     * Receives the profile data for this binder callback.
     */
    void deliverResult(ProfileData result);
}
