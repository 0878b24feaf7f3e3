/*
 * Immutable holder that bundles an Executor, a ResultProcessor, an ItemSelectListener stored as
 * mainThreadExecutor, and a ResultRunner so they can be passed around together.
 */
package unnamed;

import java.util.concurrent.Executor;

public class TaskExecutors {
    public final Executor executor;
    public final ResultProcessor resultProcessor;
    public final ItemSelectListener mainThreadExecutor;
    public final ResultRunner runner;

    public TaskExecutors(Executor executor, ResultProcessor resultProcessor, ItemSelectListener mainThreadExecutor, ResultRunner runner) {
        this.executor = executor;
        this.resultProcessor = resultProcessor;
        this.mainThreadExecutor = mainThreadExecutor;
        this.runner = runner;
    }
}
