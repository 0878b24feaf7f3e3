/*
 * Defines a zero-length animation whose transformation step does nothing, so starting it only
 * produces the start and end callbacks.
 */
package unnamed;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * An animation that changes nothing and ends at once. A flip tile uses it to switch sides without a
 * visible movement, while its listener still gets the start and end callbacks.
 */
public class BlankAnimation extends Animation {

    /**
     * context may be null; the animation needs no resources.
     */
    public BlankAnimation(Context context) {
        super();
        // Zero duration makes the animation finish on its first frame.
        setDuration(0);
        setFillAfter(false);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // nothing changes
    }
}
