/*
 * Abstract API method call bound to a GoogleApiClient. The constructor hands y90.c and the client
 * to ApiMethodImpl, and a failed call uses the failing Status itself as its result.
 */
package unnamed;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BaseImplementation;

public abstract class StatusApiCall extends BaseImplementation.ApiMethodImpl {

  public StatusApiCall(GoogleApiClient googleApiClient) {
    super(y90.c, googleApiClient);
  }

  /**
   * The given Status is returned unchanged as the result.
   */
  @Override
  public Result createFailedResult(Status status) {
    return status;
  }
}
