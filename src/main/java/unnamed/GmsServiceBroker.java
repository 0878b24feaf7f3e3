/*
 * Binder interface for asking for a service; the void method hands any reply to the given
 * callbacks.
 */
package unnamed;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Extends IInterface, so implementations can be handed across Binder.
 */
public interface GmsServiceBroker extends IInterface {

   /**
    * Declares RemoteException, so callers must handle a remote process that has died.
    */
   void getService(GmsCallbacks callbacks, ServiceRequest serviceRequest) throws RemoteException;

}
