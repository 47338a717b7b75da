// Stand-in for the maker's SDK app helpers (com.nil.sdk.utils.AppUtils); the package facts come from the served utilcode.
package com.nil.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.ContextCompat;

import com.blankj.utilcode.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AppUtils {
    static final String KEY_AGREE_PRIVACY = "agree_privacy_policy";

    public static String getVersionName(Context context) {
        return com.blankj.utilcode.util.AppUtils.getAppVersionName(context.getPackageName());
    }

    public static int getVersionCode(Context context) {
        return com.blankj.utilcode.util.AppUtils.getAppVersionCode(context.getPackageName());
    }

    public static String getAppName(Context context) {
        return com.blankj.utilcode.util.AppUtils.getAppName(context.getPackageName());
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    /** The channel named in the manifest's meta-data "CHANNEL", or "" when none is set. */
    public static String getMetaChannel(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Object v = info.metaData == null ? null : info.metaData.get("CHANNEL");
            return v == null ? "" : String.valueOf(v);
        } catch (Exception e) {
            return "";
        }
    }

    /** When this build was installed or updated. */
    public static String getAppBuildTime(Context context) {
        try {
            long t = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).lastUpdateTime;
            return new SimpleDateFormat("yyyyMMddHHmm", Locale.US).format(new Date(t));
        } catch (Exception e) {
            return "";
        }
    }

    /** SHA1 of the signing certificate of the package; "" when the system knows none. */
    public static String getSign(Context context, String pkg) {
        try {
            List<String> sha1 = com.blankj.utilcode.util.AppUtils.getAppSignaturesSHA1(pkg);
            return sha1 == null || sha1.isEmpty() ? "" : sha1.get(0);
        } catch (RuntimeException e) {
            return "";
        }
    }

    /** All files access is a special permission; the rest are runtime permissions. */
    public static boolean hasPermission(String... permissions) {
        Context app = Utils.getApp();
        for (String p : permissions) {
            boolean granted = "android.permission.MANAGE_EXTERNAL_STORAGE".equals(p)
                    ? Build.VERSION.SDK_INT < 30 || Environment.isExternalStorageManager()
                    : ContextCompat.checkSelfPermission(app, p) == PackageManager.PERMISSION_GRANTED;
            if (!granted) return false;
        }
        return true;
    }

    /** Whether the storage the app keeps its files and cache in may be read. */
    public static boolean hasACachePermission(Context context) {
        return hasPermission(AskPermissionUtil.storagePermissions);
    }

    /** True only after the user agreed to the privacy policy (kept in preferences). */
    public static boolean hasAgreePrivacyPolicy() {
        return prefs().getBoolean(KEY_AGREE_PRIVACY, false);
    }

    public static void setAgreePrivacyPolicy(boolean agree) {
        prefs().edit().putBoolean(KEY_AGREE_PRIVACY, agree).commit();
    }

    /** The SDK's preferences. */
    public static SharedPreferences prefs() {
        return Utils.getApp().getSharedPreferences("nil_sdk", Context.MODE_PRIVATE);
    }
}
