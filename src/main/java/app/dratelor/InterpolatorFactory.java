package app.dratelor;

import android.os.Build;
import android.view.animation.Interpolator;

/**
 * 插值器工厂，按系统版本选择实现。
 */
public class InterpolatorFactory {

    /**
     * 创建指定控制点的插值器。
     */
    public static Interpolator createInterpolator(final float x1, final float y1, final float x2, final float y2) {
        // Lollipop (API 21) and later take the native path; older systems use
        // CompatInterpolators.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return NativeInterpolators.createInterpolator(x1, y1, x2, y2);
        }
        return CompatInterpolators.create(x1, y1, x2, y2);
    }
}
