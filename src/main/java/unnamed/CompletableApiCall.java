/*
 * Runs an API call against a client record and routes failures thrown by the subclass's doExecute
 * into the shared ResultCompleter. Runtime exceptions are passed on as they are, while remote
 * failures are first converted to a Status and wrapped in a StatusException. execute is final, so
 * subclasses supply only doExecute and cannot skip this error routing.
 */
package unnamed;

import android.os.DeadObjectException;
import android.os.RemoteException;

import com.google.android.gms.common.api.Status;

/**
 * API call whose outcome, success or failure, is passed on to a ResultCompleter.
 */
public abstract class CompletableApiCall<T> extends AbstractFieldResolver {
    public final ResultCompleter<T> completer;

    public CompletableApiCall(int type, ResultCompleter<T> completer) {
        super(type);
        this.completer = completer;
    }

    @Override
    public void onException(RuntimeException exception) {
        this.completer.setException(exception);
    }

    @Override
    public void failWithStatus(Status status) {
        this.completer.setException(new StatusException(status));
    }

    public abstract void doExecute(ApiManager.ClientRecord<?> record) throws RemoteException;

    @Override
    public final void execute(ApiManager.ClientRecord<?> record) throws DeadObjectException {
        try {
            doExecute(record);
        } catch (DeadObjectException deadObjectException) {
            Status status = ApiCallback.toStatus(deadObjectException);
            this.completer.setException(new StatusException(status));
            // The completer is failed first and the exception is then rethrown, so the caller also
            // sees the dead connection; any other RemoteException stops here.
            throw deadObjectException;
        } catch (RemoteException remoteException) {
            Status status = ApiCallback.toStatus(remoteException);
            this.completer.setException(new StatusException(status));
        } catch (RuntimeException runtimeException) {
            this.completer.setException(runtimeException);
        }

    }
}
