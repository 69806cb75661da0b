/*
 * Maps animation progress t to 1 - e^(-t/v) * cos(f * t). The output is 0 at t = 0 and swings
 * around 1, and the swings shrink toward 1 faster the smaller v is.
 */
package ai.pop.talk.animation;

import android.view.animation.Interpolator;

public class DampedOscillationInterpolator implements Interpolator {
    /**
     * These defaults are always overwritten, because the only constructor sets both fields.
     */
    private double damping = 1.0;
    private double frequency = 10.0;

    public DampedOscillationInterpolator(double v, double f) {
        damping = v;
        frequency = f;
    }

    @Override
    public float getInterpolation(float input) {
        return (float) (-1. * Math.pow(Math.E, -input / damping) * Math.cos(frequency * input) + 1);
    }
}
