// Stand-in for the maker's SDK resource lookup (com.nil.sdk.utils.Gid).
package com.nil.sdk.utils;

import android.content.Context;

public class Gid {
    /** The string resource, or null when the id names none. */
    public static String getS(Context context, int resId) {
        try {
            return context.getString(resId);
        } catch (Exception e) {
            return null;
        }
    }
}
