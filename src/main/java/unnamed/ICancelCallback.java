/*
 * IInterface callback that offers a single cancel operation.
 */
package unnamed;

import android.os.IInterface;

public interface ICancelCallback extends IInterface {

    void cancel();
}
