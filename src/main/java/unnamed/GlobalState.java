/*
 * Holds process-wide static state: a lock object, a counter and an initialized flag.
 */
package unnamed;

import javax.annotation.concurrent.GuardedBy;

public final class GlobalState {
    public static Object lock = new Object();
    public static int counter;

    @GuardedBy("sLock")
    public static boolean initialized;
}
