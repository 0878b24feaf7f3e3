package unnamed;

import android.os.DeadObjectException;
import android.os.RemoteException;

import com.google.android.gms.common.api.Status;

/**
 * Wrapper around an api call whose result is delivered through a {@link TaskCompletionSource}.
 *
 * @param <ResultT> The type of the result returned by the asynchronous task.
 */
public final class TaskApiCall<ResultT> extends AbstractFieldResolver {
    public final TaskCompletionSource<ResultT> completionSource;
    public final ApiCall<Api.ApiOptions, ResultT> apiCall;
    public final CompletionListener completionListener;

    /**
     * @param apiCall          The function to be invoked when calling this object.
     * @param completionSource The task completion source for the call
     */
    public TaskApiCall(int id, ApiCall<Api.ApiOptions, ResultT> apiCall,
            TaskCompletionSource<ResultT> completionSource, CompletionListener completionListener) {
        super(id);
        this.completionSource = completionSource;
        this.apiCall = apiCall;
        this.completionListener = completionListener;
    }

    @Override
    public final void onFailure(Status status) {
        // A status that carries a resolution fails the task with a resolvable exception
        completionSource.setException(status.hasResolution()
                ? new ResolvableApiException(status) : new ApiException(status));
    }

    @Override
    public final void trackCompletion(ListenerKey listenerKey, boolean completed) {
        // The completion flag is recorded before the listener is attached.
        listenerKey.completionSources.put(completionSource, completed);
        Task<ResultT> task = completionSource.task;
        CompletionForwarder completionForwarder = new CompletionForwarder(listenerKey, completionSource);
        task.addOnCompleteListener(TaskExecutors.DEFAULT, completionForwarder);
    }

    @Override
    public final void doExecute(ApiManager.ClientRecord<?> clientRecord) throws DeadObjectException {
        try {
            apiCall.run(clientRecord.client, completionSource);
        } catch (DeadObjectException e) {
            throw e;
        } catch (RemoteException e) {
            onFailure(ApiCallback.fromRemoteException(e));
        } catch (RuntimeException e) {
            // Runtime exceptions fail the task instead of propagating to the caller.
            completionSource.setException(e);
        }
    }

    @Override
    public final void fail(RuntimeException exception) {
        // Failures from outside the call complete the same task.
        completionSource.setException(exception);
    }

    @Override
    public final Feature[] resolveFields(ApiManager.ClientRecord<?> clientRecord) {
        return apiCall.features;
    }

    @Override
    public final boolean canResolve(ApiManager.ClientRecord<?> clientRecord) {
        return apiCall.autoResolve;
    }

}
