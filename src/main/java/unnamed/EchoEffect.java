/*
 * Runs every tap on the same dry input and keeps each result. Tap k is placed after the summed
 * delays of taps 0 to k-1, and its own output already carries its own delay. The dry voice and all
 * the placed taps are summed in a double buffer and clipped once at the end. The tap list is
 * copied at construction, so later changes to the caller's list have no effect.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Echo and hall effects: the dry voice plus a series of taps, each placed after the delays of the
 * taps before it. With taps (0.5 s, 0.3), (0.5 s, 0.2) the voice repeats after 0.5 s at 30% and
 * after 1 s at 20%. The result is longer than the input by the sum of the delays, so the last echo
 * is not cut off.
 */
public class EchoEffect extends SoundEffect {
    public final List<SoundEffect> taps;

    public EchoEffect(List<SoundEffect> taps) {
        this.taps = Collections.unmodifiableList(new ArrayList<>(taps));
    }

    @Override
    public double getDelaySeconds() {
        double total = 0;
        for (SoundEffect tap : taps) {
            total += tap.getDelaySeconds();
        }
        return total;
    }

    @Override
    public short[] apply(short[] samples) {
        final List<short[]> wet = new ArrayList<>(taps.size());
        final int[] offsets = new int[taps.size()];
        // length grows to the furthest end of any placed tap. offset is advanced only after tap k
        // is placed, so tap k starts at the delays before it. For two 0.5 s taps of S samples each
        // on n samples, tap 0 covers 0..n+S at offset 0, tap 1 starts at S, and the total length
        // is n+2S.
        int length = samples.length;
        int offset = 0;
        for (int k = 0; k < taps.size(); k++) {
            final SoundEffect tap = taps.get(k);
            final short[] tapOut = tap.apply(samples);
            wet.add(tapOut);
            offsets[k] = offset;
            length = Math.max(length, offset + tapOut.length);
            offset += AudioEffect.toSamples(tap.getDelaySeconds());
        }
        // Summing in doubles keeps the sum of the dry voice and several taps from wrapping past
        // the short range before the single clip.
        final double[] mix = new double[length];
        for (int i = 0; i < samples.length; i++) {
            mix[i] = samples[i];
        }
        for (int k = 0; k < wet.size(); k++) {
            final short[] tapOut = wet.get(k);
            for (int i = 0; i < tapOut.length; i++) {
                mix[offsets[k] + i] += tapOut[i];
            }
        }
        final short[] out = new short[length];
        for (int i = 0; i < length; i++) {
            out[i] = AudioEffect.clip(mix[i]);
        }
        return out;
    }
}
