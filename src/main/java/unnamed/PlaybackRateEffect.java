/*
 * Sound effect that changes playback rate. The constructor rejects rates that cannot serve as a
 * step, and apply passes the samples to the static resample. resample walks the input |rate|
 * samples per output sample and reads each value through interpolate.
 */
package unnamed;

/**
 * Plays the recording at another rate, which changes its speed and pitch together (like a tape run
 * too fast or too slow). A rate of 1.5 makes the voice higher and the clip a third shorter
 * ("helium"), 0.75 makes it lower and longer ("monster"). A negative rate plays the recording
 * backwards at the absolute rate, so -1.0 reverses it unchanged in speed.
 */
public class PlaybackRateEffect extends SoundEffect {
    public final double rate;

    public PlaybackRateEffect(double rate) {
        // A zero step would never move through the input, and NaN or infinite rates give no usable
        // length, so all three are refused here.
        if (rate == 0 || Double.isNaN(rate) || Double.isInfinite(rate)) {
            throw new IllegalArgumentException("rate " + rate);
        }
        this.rate = rate;
    }

    @Override
    public short[] apply(short[] samples) {
        return resample(samples, rate);
    }

    /**
     * Reads the input at the given step with linear interpolation between neighbouring samples. The
     * output has input length / |rate| samples; a negative rate reads from the end.
     */
    public static short[] resample(short[] samples, double rate) {
        final int n = samples.length;
        if (n == 0) {
            return new short[0];
        }
        final double step = Math.abs(rate);
        // Counts the positions 0, step, 2·step and so on up to n - 1. Example: n = 10 and rate 1.5
        // give floor(9 / 1.5) + 1 = 7 samples, at 0, 1.5, ..., 9; rate -1 gives 10.
        final int outLength = Math.max(1, (int) Math.floor((n - 1) / step) + 1);
        final short[] out = new short[outLength];
        for (int i = 0; i < outLength; i++) {
            double pos = i * step;
            if (rate < 0) {
                // Mirrors the position, so output 0 reads the last input sample.
                pos = (n - 1) - pos;
            }
            out[i] = interpolate(samples, pos);
        }
        return out;
    }

    /**
     * Sample value at a fractional position, 0 outside the array.
     */
    public static short interpolate(short[] samples, double pos) {
        if (pos < 0 || pos > samples.length - 1) {
            return 0;
        }
        final int i = (int) pos;
        final double frac = pos - i;
        // A whole position returns the stored sample unchanged, and so does the last index, which
        // has no right neighbour.
        if (frac == 0 || i + 1 >= samples.length) {
            return samples[i];
        }
        // Example: with samples[2] = 100 and samples[3] = 200, pos 2.25 blends to 100·0.75 +
        // 200·0.25 = 125.
        return AudioEffect.clip(samples[i] * (1 - frac) + samples[i + 1] * frac);
    }
}
