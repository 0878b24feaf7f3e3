/*
 * Easing curve that adds a small sine ripple, scaled by a, to linear progress p.
 */
package unnamed;

public class SineEase extends EaseFunction {
    @Override
    public double wave(double p, double a) {
        // 9.42477796076938 is 3 * PI
        double s = a * 9.42477796076938d;
        // For example, with p = 0.5 and a = 1, s ≈ 9.42 and sin(4.71) ≈ -1, giving about 0.468. An
        // a of 0 gives NaN.
        return Math.sin(p * s) * 0.3d / s + p;
    }
}
