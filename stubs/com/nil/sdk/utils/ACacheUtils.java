// Stand-in for the maker's SDK cache helpers (com.nil.sdk.utils.ACacheUtils): the app's ACache and ids kept in it.
package com.nil.sdk.utils;

import android.provider.Settings;

import com.blankj.utilcode.util.EncryptUtils;
import com.blankj.utilcode.util.Utils;

import java.io.File;
import java.util.UUID;

public class ACacheUtils {

    public static String getCacheValue(String key) {
        return ACache.get(Utils.getApp()).getAsString(key);
    }

    public static void setCacheValue(String key, String value) {
        ACache.get(Utils.getApp()).put(key, value);
    }

    public static Object getCacheObject(String key) {
        return ACache.get(Utils.getApp()).getAsObject(key);
    }

    /** The app's second cache folder, outside the internal cache, kept with the app's external files. */
    public static String getCachePath() {
        File dir = Utils.getApp().getExternalFilesDir("ACache");
        if (dir == null) dir = new File(Utils.getApp().getFilesDir(), "ACache");
        return dir.getAbsolutePath();
    }

    /** A value kept in the cache folder of getCachePath (e.g. debug settings). */
    public static String getAppFileCacheValue(String key) {
        return ACache.get(new File(getCachePath())).getAsString(key);
    }

    /** The machine code: made once from the device id and kept. */
    public static String getCode() {
        String code = getCacheValue("xmb_machine_code");
        if (StringUtils.isNullStr(code)) {
            String seed = StringUtils.getValue(getMyIMEI(), UUID.randomUUID().toString());
            code = EncryptUtils.encryptMD5ToString(seed).substring(0, 16);
            setCacheValue("xmb_machine_code", code);
        }
        return code;
    }

    public static String getCombinedID(String appType) {
        return StringUtils.getValue(appType, "") + "_" + getCode();
    }

    /** No phone identity is read: the Android id stands for the device. */
    public static String getMyIMEI() {
        return Settings.Secure.getString(Utils.getApp().getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
