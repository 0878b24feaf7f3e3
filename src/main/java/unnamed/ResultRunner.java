package unnamed;

/**
 * Runs a Computation and returns its result, leaving how and where it runs to each implementation.
 */
public interface ResultRunner {

    <T> T run(Computation<T> computation);

    interface Computation<T> {
        T compute();
    }
}
