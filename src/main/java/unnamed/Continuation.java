package unnamed;

/**
 * Computes a follow-up result from a finished task.
 */
public interface Continuation<TResult, TContinuationResult> {

    TContinuationResult continueWith(Task2<TResult> task) throws Exception;
}
