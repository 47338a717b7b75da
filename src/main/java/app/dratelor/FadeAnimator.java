/*
 * Builds a one-second animator that moves a float from 0 to 1 while an integer falls from 255 to
 * 0, both on the same fractions.
 */
package app.dratelor;

import android.animation.ValueAnimator;

public class FadeAnimator extends BaseAnimator {

    @Override
    public ValueAnimator createAnimator() {
        Float[] values = new Float[]{0f, 1f};
        Integer[] values1 = new Integer[]{255, 0};
        float[] fraction = new float[]{0f, 1f};
        return new AnimatorBuilder(this)
                .values(fraction, values)
                .values(fraction, values1)
                .duration(1000)
                .fractions(fraction)
                .build();
    }

    public FadeAnimator() {
        // Starts the float value at 0 to match the first keyframe.
        setInitialValue(0f);
    }
}
