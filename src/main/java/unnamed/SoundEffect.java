/*
 * Base for voice effects that transform samples. It adds only getDelaySeconds, which defaults to
 * no time shift and is overridden by effects that delay the signal.
 */
package unnamed;

/**
 * A built-in voice effect that works on the recorded samples alone (see {@link VoiceEffect} for the
 * list). Effects that move the signal in time report it through {@link #getDelaySeconds()}, so that
 * an {@link EchoEffect} can place its taps one after the other.
 */
public abstract class SoundEffect extends AudioFilter {

    /**
     * How far this effect shifts the signal in time, in seconds; 0 for effects that do not.
     */
    public double getDelaySeconds() {
        return 0;
    }
}
