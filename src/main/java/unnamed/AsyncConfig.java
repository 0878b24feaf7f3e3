/*
 * Bundles the background executor and diff callback used for asynchronous list diffing. The
 * builder holds its own diff callback and a main-thread executor field, next to a lock and a
 * default main-thread executor that are static and so shared by every builder.
 */
package unnamed;

import java.util.concurrent.Executor;

public final class AsyncConfig<T> {
    // the main thread executor given to the constructor is not kept
    public final Executor mainThreadExecutor = null;
    public final Executor backgroundExecutor;
    public final AsyncDiffer.DiffCallback<T> diffCallback;

    public AsyncConfig(Executor mainThreadExecutor,
                Executor backgroundExecutor,
                AsyncDiffer.DiffCallback<T> diffCallback) {
        this.backgroundExecutor = backgroundExecutor;
        this.diffCallback = diffCallback;
    }

    public static final class Builder<T> {
        public static final Object LOCK = new Object();
        public static Executor DEFAULT_MAIN_THREAD_EXECUTOR = null;

        public Executor mainThreadExecutor;
        public final AsyncDiffer.DiffCallback<T> diffCallback;

        public Builder(AsyncDiffer.DiffCallback<T> diffCallback) {
            this.diffCallback = diffCallback;
        }
    }
}
