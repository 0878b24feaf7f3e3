/*
 * Produces only the wet part of one echo, a shifted and scaled copy of the input, and never the
 * dry signal. The constructor rejects a negative delay, so the shift into the output array is
 * never negative.
 */
package unnamed;

/**
 * One tap of an echo: the input delayed by {@link #delay} seconds and scaled by {@link #gain}, with
 * no dry signal. {@link EchoEffect} adds its taps to the dry voice one after the other.
 */
public class EchoDelay extends SoundEffect {
    /** Delay of this tap after the previous one, in seconds. */
    public final double delay;
    /** Level of this tap relative to the dry voice. */
    public final double gain;

    public EchoDelay(double delay, double gain) {
        if (delay < 0) {
            throw new IllegalArgumentException("delay " + delay);
        }
        this.delay = delay;
        this.gain = gain;
    }

    @Override
    public double getDelaySeconds() {
        return delay;
    }

    /**
     * Returns the delayed, scaled copy; it is longer than the input by the delay.
     */
    @Override
    public short[] apply(short[] samples) {
        // The first offset slots of the output are never written and stay 0, which is silence.
        // Each input sample lands offset places later after scaling by gain. clip brings the
        // scaled double back into a short.
        final int offset = AudioEffect.toSamples(delay);
        final short[] out = new short[samples.length + offset];
        for (int i = 0; i < samples.length; i++) {
            out[i + offset] = AudioEffect.clip(samples[i] * gain);
        }
        return out;
    }
}
