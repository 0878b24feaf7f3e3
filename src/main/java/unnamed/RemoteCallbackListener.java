package unnamed;

import android.os.IInterface;

/**
 * Extends IInterface, so implementations can be handed across Binder.
 */
public interface RemoteCallbackListener extends IInterface {

   void reportResult(GmsCallbacks callbacks, ServiceRequest serviceRequest);

}
