/*
 * Package-private holder of theme color ints, plus an SDK level and flags for accent and dark
 * mode.
 */
package app.dratelor;

import android.support.annotation.ColorInt;

class ThemeColors {
    @ColorInt int[] palette;
    int textColor;
    int backgroundColor;
    int navBarColor;
    int statusBarColor;
    int primaryColor;
    int dividerColor;
    int rippleColor;
    boolean accentEnabled;
    int sdkLevel;
    boolean darkMode;
}
