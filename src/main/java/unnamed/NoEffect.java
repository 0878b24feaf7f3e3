/*
 * Passes audio through unchanged; apply returns a copy, so callers may modify the result without
 * touching the input.
 */
package unnamed;

/**
 * The "none" voice effect: the samples are returned as recorded.
 */
public final class NoEffect extends SoundEffect {
    /** Shared instance; the effect holds no state. */
    public static final NoEffect INSTANCE = new NoEffect();

    private NoEffect() {
    }

    @Override
    public short[] apply(short[] samples) {
        return samples.clone();
    }
}
