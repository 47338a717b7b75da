// Stand-in for the maker's care-mode patch (com.patch.oldmanmodel.APPMode): whether care mode is on (kept in preferences).
package com.patch.oldmanmodel;

import com.nil.sdk.utils.AppUtils;

public class APPMode {
    static final String KEY = "old_man_mode";

    public static boolean isOldManMode() {
        return AppUtils.prefs().getBoolean(KEY, false);
    }

    static void setOldManMode(boolean on) {
        AppUtils.prefs().edit().putBoolean(KEY, on).apply();
    }
}
