/*
 * Threads one buffer through the effects in list order and skips null entries. The effect list is
 * copied when the chain is built.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Applies several effects one after the other, each to the output of the one before (for karaoke:
 * mix in the backing track, then skip the intro).
 */
public class EffectChain implements AudioEffect {
    public final List<AudioEffect> effects;

    public EffectChain(List<AudioEffect> effects) {
        this.effects = Collections.unmodifiableList(new ArrayList<>(effects));
    }

    @Override
    public short[] apply(short[] samples) {
        short[] out = samples;
        for (AudioEffect effect : effects) {
            if (effect != null) {
                out = effect.apply(out);
            }
        }
        // When the final buffer is the input array itself, because no effect ran or the last one
        // returned it unchanged, a clone is returned so the caller never gets its own array back.
        return out == samples ? samples.clone() : out;
    }
}
