// Stand-in for the maker's SDK unit helper (com.nil.sdk.utils.DensityUtils).
package com.nil.sdk.utils;

import android.content.Context;

public class DensityUtils {
    public static int dp2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
