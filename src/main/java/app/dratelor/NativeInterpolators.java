package app.dratelor;

import android.view.animation.Interpolator;
import android.view.animation.PathInterpolator;

final class NativeInterpolators {

    /**
     * The platform's cubic Bezier interpolator (API 21 and later).
     */
    static Interpolator createInterpolator(float x1, float y1, float x2, float y2) {
        return new PathInterpolator(x1, y1, x2, y2);
    }
}
