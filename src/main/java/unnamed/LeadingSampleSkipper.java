/*
 * Audio effect that removes the first part of a recording.
 */
package unnamed;

import java.util.Arrays;

/**
 * Drops the start of a recording: for karaoke, the part recorded while the video's intro played
 * (the intro skip plus the offset between the start of capture and the first video frame).
 */
public class LeadingSampleSkipper implements AudioEffect {
    /** Time cut from the start, in seconds. */
    public final double seconds;

    public LeadingSampleSkipper(double seconds) {
        this.seconds = seconds;
    }

    @Override
    public short[] apply(short[] samples) {
        // Capping at the length keeps copyOfRange's start inside the array; a skip at least as
        // long as the recording returns an empty array.
        final int skip = Math.min(samples.length, AudioEffect.toSamples(seconds));
        return Arrays.copyOfRange(samples, skip, samples.length);
    }
}
