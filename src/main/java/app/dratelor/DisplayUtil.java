/*
 * Converts between density-independent pixels and physical pixels using the system display
 * density, read on each static call or cached once per instance by the constructor.
 */
package app.dratelor;

import android.content.res.Resources;

public class DisplayUtil {
    public float density;
    public DisplayUtil() {
        density = Resources.getSystem().getDisplayMetrics().density;
    }
    public static int dpToPx(float dp) {
        final float scale = Resources.getSystem().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel: 10dp at density 2.75 gives
        // 27.5 + 0.5, which truncates to 28.
        int px = (int) (dp * scale +0.5f);
        return px;
    }
    public static float pxToDp(int px) {
        float density = Resources.getSystem().getDisplayMetrics().density;
        return px / density;
    }

    public int toPx(float dp) {
        int px = (int) (dp * density +0.5f);

        return px;
    }

}
