/*
 * Maps input in [0, 1] onto a table of evenly spaced sample values, picking the segment the input
 * falls in and its position within that segment.
 */
package unnamed;

import android.view.animation.Interpolator;

public abstract class PiecewiseInterpolator implements Interpolator {
    public final float[] values;
    public final float step;

    public PiecewiseInterpolator(float[] values) {
        this.values = values;
        // With 5 values the step is 1 / 4 = 0.25; the table needs at least two values.
        step = 1f / (values.length - 1);
    }

    @Override
    public float getInterpolation(float input) {
        if (input >= 1)
            return 1;
        if (input <= 0)
            return 0;

        // For 5 values and input 0.6, index is min(2, 3) = 2 and the segment fraction is (0.6 -
        // 0.5) / 0.25 = 0.4.
        int index = Math.min((int) (input * (values.length - 1)), values.length - 2);
        return StringUtils.interpolate(values[index + 1], values[index], (input - index * step) / step, values[index]);
    }
}
