package com.app.ggplayer;

import android.content.Context;

public class ScreenUtils {

    /** dp as pixels on this screen. */
    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
