/*
 * Makes a cubic Bezier easing curve from two control points.
 */
package app.dratelor;

import android.view.animation.Interpolator;

class CompatInterpolators {
    public static Interpolator create(float x1, float y1, float x2, float y2) {  // 使用CubicBezierInterpolator调速
        return new CubicBezierInterpolator(x1, y1, x2, y2);
    }
}
