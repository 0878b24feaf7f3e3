/*
 * Result that holds a ResultSink for Status values in addition to what ResultBase provides.
 */
package unnamed;

import com.google.android.gms.common.api.Status;

public final class StatusResult extends ResultBase
{
    public final ResultSink<Status> callback;

    public StatusResult(final ResultSink<Status> callback)
    {
        this.callback = callback;
    }
}
