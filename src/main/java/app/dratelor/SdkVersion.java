/*
 * Compares the running device's API level, read from Build.VERSION.SDK_INT, with four fixed
 * Android versions; each check is one comparison, made anew on every call.
 */
package app.dratelor;

import android.os.Build;

/**
 * Whether the device runs at least a given Android version.
 */
final class SdkVersion {

    static boolean isAtLeastKitKat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    static boolean isAtLeastMarshmallow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    static boolean isAtLeastNougat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    static boolean isAtLeastO() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }
}
