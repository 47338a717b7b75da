// Stand-in for the maker's SDK update check (com.nil.sdk.utils.AutoUpdateUtil): the maker's update server is not there,
// so no new version is ever found; a check the user asked for says so.
package com.nil.sdk.utils;

import android.app.Activity;

import com.nil.sdk.ui.BaseUtils;

public class AutoUpdateUtil {
    public static void checkUpdate(Activity activity, boolean silent) {
        if (!silent) {
            BaseUtils.popMyToast(activity, "当前版本V" + AppUtils.getVersionName(activity) + "，未找到新版本");
        }
    }
}
