package unnamed;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fixed at two threads. Further tasks wait in the pool's unbounded queue.
 */
public final class GacExecutors {

    /** Shared pool of two threads named "GAC_Executor". */
    public static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(2,
            new NamedThreadFactory("GAC_Executor"));

}
