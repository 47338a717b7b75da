// Stand-in for the maker's SDK device info (com.nil.sdk.utils.MobileInfoUtil); no phone identity is read.
package com.nil.sdk.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.net.NetworkInterface;

public class MobileInfoUtil {
    private final Context context;

    private MobileInfoUtil(Context context) {
        this.context = context.getApplicationContext();
    }

    public static MobileInfoUtil getInstance(Context context) {
        return new MobileInfoUtil(context);
    }

    public String getDeviceCode() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public String getDeviceModelName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public String getDeviceVersionName() {
        return "Android " + Build.VERSION.RELEASE;
    }

    /** The wlan0 hardware address, or "" when the system hides it. */
    public String getMacAddress() {
        try {
            NetworkInterface ni = NetworkInterface.getByName("wlan0");
            byte[] mac = ni == null ? null : ni.getHardwareAddress();
            if (mac == null) return "";
            StringBuilder sb = new StringBuilder();
            for (byte b : mac) sb.append(sb.length() > 0 ? ":" : "").append(String.format("%02X", b));
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
