/*
 * Voice effect that slows and darkens a recording towards its end.
 */
package unnamed;

/**
 * The "low battery" voice effect: the recording plays like a device whose battery runs flat. The
 * playback rate sinks from normal speed to {@link #END_RATE} over the clip, so the voice gets
 * slower and deeper towards the end, with a slight wobble and a fading level.
 */
public class LowBatteryEffect extends SoundEffect {
    /** Playback rate reached at the end of the clip. */
    public static final double END_RATE = 0.55;
    /** Wobble of the rate, as a share of the current rate. */
    public static final double WOBBLE_DEPTH = 0.04;
    /** Wobble frequency in Hz. */
    public static final double WOBBLE_HZ = 3.0;
    /** Level reached at the end of the clip. */
    public static final double END_LEVEL = 0.7;

    @Override
    public short[] apply(short[] samples) {
        final int n = samples.length;
        if (n == 0) {
            return new short[0];
        }
        // At most n / END_RATE output samples are needed to read through the whole input.
        final short[] out = new short[(int) Math.ceil(n / END_RATE) + 1];
        // pos is the fractional read position in the input; it advances by the current rate for
        // each output sample.
        double pos = 0;
        int count = 0;
        while (pos <= n - 1 && count < out.length) {
            // Progress is measured on the input, so the slowdown tracks how far into the recording
            // playback has reached.
            final double progress = pos / n;
            // At halfway, progress 0.5 gives level 1 - 0.3 * 0.5 = 0.85.
            final double level = 1.0 - (1.0 - END_LEVEL) * progress;
            out[count] = AudioEffect.clip(PlaybackRateEffect.interpolate(samples, pos) * level);
            // t is output time, so the wobble runs at 3 Hz of playback, not of the input.
            final double t = count / (double) PlaybackController.SAMPLE_RATE;
            // At halfway the base rate is 1 - 0.45 * 0.5 = 0.775, and the wobble moves it by up to
            // 4%, about 0.744 to 0.806.
            final double rate = (1.0 - (1.0 - END_RATE) * progress)
                    * (1.0 + WOBBLE_DEPTH * Math.sin(2 * Math.PI * WOBBLE_HZ * t));
            pos += rate;
            count++;
        }
        // Trimmed to the samples actually written; for n = 1000 the buffer holds 1820 entries, and
        // the unused tail is dropped.
        return java.util.Arrays.copyOf(out, count);
    }
}
