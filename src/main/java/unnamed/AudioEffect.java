/*
 * Contract for a sample-processing stage, plus two static helpers that stages share: one converts
 * time to a sample count, the other rounds with saturation.
 */
package unnamed;

/**
 * One processing stage of the recording engine. It takes 16-bit mono PCM samples at
 * {@link PlaybackController#SAMPLE_RATE} and returns the processed samples, which may be longer or
 * shorter than the input (an echo tail, a skipped intro, a slower playback rate). The input array
 * is never changed.
 */
public interface AudioEffect {

    /**
     * Processes the samples.
     *
     * @param samples 16-bit mono PCM at {@link PlaybackController#SAMPLE_RATE}
     * @return the processed samples, never null
     */
    short[] apply(short[] samples);

    /**
     * Number of samples in the given time at the engine's sample rate, for example 0.5 seconds
     * gives 22050 samples. Negative times count as 0.
     */
    static int toSamples(double seconds) {
        // Rounds to the nearest sample rather than truncating, and a time of exactly 0 also gives
        // 0.
        return seconds <= 0 ? 0 : (int) Math.round(seconds * PlaybackController.SAMPLE_RATE);
    }

    /**
     * Rounds a mixed value to a 16-bit sample, clipping it to the short range so a loud mix
     * saturates instead of wrapping around.
     */
    static short clip(double value) {
        // The range is checked before rounding. So 32767.4 gives 32767, and 40000.0 gives 32767
        // instead of wrapping around to a negative value.
        if (value >= Short.MAX_VALUE) {
            return Short.MAX_VALUE;
        }
        if (value <= Short.MIN_VALUE) {
            return Short.MIN_VALUE;
        }
        return (short) Math.round(value);
    }
}
