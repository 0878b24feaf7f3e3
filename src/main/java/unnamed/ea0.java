package unnamed;

import com.google.android.gms.common.api.Status;

public abstract class ea0 extends g50 {

  public ea0(x40 googleApiClient) {
    super(y90.c, googleApiClient);
  }

  /**
   * The given Status is returned unchanged as the result.
   */
  @Override
  public b50 c(Status status) {
    return status;
  }
}
