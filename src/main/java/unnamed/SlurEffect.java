/*
 * Multiplies each sample by a gain that swings around DRY with a sine at CARRIER_HZ, then limits
 * the result to the 16-bit range.
 */
package unnamed;

/**
 * The metallic voice effect offered as the "robot" filter tile: the voice is ring-modulated with a
 * low carrier, which smears its pitch into a slurred, machine-like buzz, and a little of the dry
 * voice is kept so the words stay clear.
 */
public class SlurEffect extends SoundEffect {
    /** Carrier frequency in Hz. */
    public static final double CARRIER_HZ = 55.0;
    /** Share of the dry voice in the result. */
    public static final double DRY = 0.25;
    /** Share of the modulated voice in the result. */
    public static final double WET = 0.9;

    @Override
    public short[] apply(short[] samples) {
        final short[] out = new short[samples.length];
        // Carrier phase step per sample, in radians; one carrier cycle spans SAMPLE_RATE / 55
        // samples.
        final double w = 2 * Math.PI * CARRIER_HZ / PlaybackController.SAMPLE_RATE;
        for (int i = 0; i < samples.length; i++) {
            // The gain runs from 0.25 - 0.9 = -0.65 to 0.25 + 0.9 = 1.15, so loud samples can
            // exceed the 16-bit range. Each product goes through AudioEffect.clip before it is
            // stored as a short.
            out[i] = AudioEffect.clip(samples[i] * (DRY + WET * Math.sin(w * i)));
        }
        return out;
    }
}
