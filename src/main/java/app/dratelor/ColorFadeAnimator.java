/*
 * Runs a one-second keyframe animation on a ring drawable that starts at zero progress, feeding a
 * float track and an integer track through one shared easing curve.
 */
package app.dratelor;

import android.animation.ValueAnimator;

public class ColorFadeAnimator extends CircleRingDrawable {
    public ColorFadeAnimator() {
        setProgress(0.0F);
    }

    @Override
    public ValueAnimator createAnimator() {
        // Shared keyframe fractions: the float track rises from 0 to 1 by 0.7 and then holds,
        // while the integer track falls from 255 to 178 by 0.7 and then to 0.
        float[] points = {0, 0.7f, 1};
        return new ValueAnimatorBuilder(this)
                .addFloatValues(points, new Float[]{0f, 1f, 1f})
                .addIntValues(points, new Integer[]{255, 178, 0})
                .setDuration(1000L)
                .setInterpolator(KeyframeBezierInterpolator.create(0.21f, 0.53f, 0.56f, 0.8F, points))
                .build();
    }
}
