/*
 * Maps animation progress through a curve that starts slowly, then approaches a limit
 * exponentially, scaled so an input of 1 gives about 1; the static block derives the scale and
 * offset once from curve(1).
 */
package app.dratelor;

import android.view.animation.Interpolator;

public class DecayInterpolator implements Interpolator {

    private static final float normalization;
    private static final float offset;
    
    static
    {
        float at1 = curve(1f);
        float base = 1f / at1;
        normalization = base;
        offset = 1f - base * curve(1f);
    }
    
    private static float curve(float t)
    {
        float scaled = 8f * t;
        // Both branches give about 0.368 at scaled 1, so the curve has no jump where they meet.
        if (scaled < 1f)
        {
            return scaled - (1f - (float)Math.exp(-scaled));
        }
        else
        {
            return 0.36787945f + (1f - (float)Math.exp(1f - scaled)) * 0.63212055f;
        }
    }
    
    @Override
    public float getInterpolation(float input) {
        float scaled = normalization * curve(input);
        if (scaled > 0f) return scaled + offset;
        else return scaled;
    }
}
