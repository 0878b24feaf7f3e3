/*
 * Holds either a view Animation or an Animator and leaves the other field null; only the Animation
 * constructor rejects a null argument.
 */
package unnamed;

import android.animation.Animator;
import android.view.animation.Animation;

public class AnimationHolder {

    public final Animation animation;

    public final Animator animator;

    public AnimationHolder(Animator animator) {
        this.animation = null;
        this.animator = animator;
    }

    public AnimationHolder(Animation animation) {
        this.animation = animation;
        this.animator = null;

        if (animation == null) {
            throw new IllegalStateException("Animation cannot be null");
        }
    }
}
