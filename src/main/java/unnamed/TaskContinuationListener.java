/*
 * Runs a continuation step once a task completes: on completion it hands this listener and the
 * finished task to a TaskContinuationRunnable on the given executor. The listener holds the
 * continuation and the task that receives its result.
 */
package unnamed;

import java.util.concurrent.Executor;

public final class TaskContinuationListener<TResult, TContinuationResult> implements TaskListener<TResult> {
    public final Executor executor;
    public final Continuation<TResult, TContinuationResult> continuation;
    public final TaskImpl<TContinuationResult> continuationTask;

    public TaskContinuationListener(Executor executor, Continuation<TResult, TContinuationResult> continuation, TaskImpl<TContinuationResult> continuationTask) {
        this.executor = executor;
        this.continuation = continuation;
        this.continuationTask = continuationTask;
    }

    @Override
    public final void onComplete(Task<TResult> task) {
        // Only the hand-off to the executor happens on the thread that reports completion.
        this.executor.execute(new TaskContinuationRunnable(this, task));
    }
}
