/*
 * Maps progress through the first keyframe span that contains it. The input is applied to one
 * Bezier easing inside that span and then scaled back, so each span starts and ends exactly at its
 * keyframe fractions.
 */
package app.dratelor;

import android.view.animation.Interpolator;

/**
 * Eases each span between two keyframe fractions along the same cubic Bezier curve.
 */
final class KeyframeBezierInterpolator implements Interpolator {
    private final Interpolator curve;
    private final float[] fractions;

    private KeyframeBezierInterpolator(Interpolator curve, float[] fractions) {
        this.curve = curve;
        this.fractions = fractions;
    }

    static Interpolator create(float x1, float y1, float x2, float y2, float[] fractions) {
        return new KeyframeBezierInterpolator(InterpolatorFactory.createInterpolator(x1, y1, x2, y2), fractions);
    }

    @Override
    public float getInterpolation(float input) {
        for (int i = 0; i + 1 < fractions.length; i++) {
            float start = fractions[i];
            float span = fractions[i + 1] - start;
            // Zero-width spans from repeated fractions are skipped, which avoids dividing by zero.
            // At a shared boundary the earlier span wins.
            if (input >= start && input <= fractions[i + 1] && span > 0) {
                // With fractions {0, 0.5, 1} and input 0.75: start is 0.5, span is 0.5 and the
                // local input is 0.5, so the result is 0.5 + curve(0.5) * 0.5.
                return start + curve.getInterpolation((input - start) / span) * span;
            }
        }
        // Inputs outside every span, or fewer than two fractions, get the plain curve over the
        // whole range.
        return curve.getInterpolation(input);
    }
}
