/*
 * Runnable that sets the current thread's priority to the given value and then runs the wrapped
 * task on that thread.
 */
package unnamed;

public final class PriorityRunnable implements Runnable {
    public final Runnable task;
    public final int priority;

    public PriorityRunnable(Runnable task, int priority) {
        this.task = task;
        this.priority = priority;
    }

    @Override
    public final void run() {
        android.os.Process.setThreadPriority(priority);
        task.run();
    }
}
