// Stand-in for the maker's SDK click helper (com.nil.sdk.utils.ComUtil).
package com.nil.sdk.utils;

import android.os.SystemClock;

public class ComUtil {
    private static long lastClickTime;

    /** True when called again within the interval (ms) of the last call that passed. */
    public static synchronized boolean isFastDoubleClick(long interval) {
        long now = SystemClock.elapsedRealtime();
        if (lastClickTime != 0 && now - lastClickTime < interval) return true;
        lastClickTime = now;
        return false;
    }
}
