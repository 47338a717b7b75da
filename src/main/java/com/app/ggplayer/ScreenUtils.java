package com.app.ggplayer;

import android.content.Context;

import app.dratelor.DisplayUtil;

public class ScreenUtils {

    /** dp as pixels on this screen. */
    public static int dpToPx(Context context, int dp) {
        return DisplayUtil.dpToPx(dp);
    }
}
