/*
 * Compares Build.MANUFACTURER, ignoring case, with one maker name per check, and tells MIUI apart
 * by reading a system property through reflection.
 */
package app.dratelor;

import android.os.Build;
import android.text.TextUtils;

/**
 * Which maker's system the device runs.
 */
final class DeviceChecks {

    static boolean isXiaomi() {
        return "Xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }

    static boolean isHuawei() {
        return "HUAWEI".equalsIgnoreCase(Build.MANUFACTURER);
    }

    static boolean isMeizu() {
        return "Meizu".equalsIgnoreCase(Build.MANUFACTURER);
    }

    static boolean isOppo() {
        return "OPPO".equalsIgnoreCase(Build.MANUFACTURER);
    }

    static boolean isVivo() {
        return "vivo".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * Whether the system is MIUI, whose security center edits an app's permissions.
     */
    static boolean hasPermissionEditor() {
        try {
            // SystemProperties is hidden, so it is reached by reflection; an empty or missing
            // version name, or any failure of the lookup, counts as not MIUI.
            Object version = Class.forName("android.os.SystemProperties")
                    .getMethod("get", String.class).invoke(null, "ro.miui.ui.version.name");
            return !TextUtils.isEmpty((String) version);
        } catch (Exception e) {
            return false;
        }
    }
}
