/*
 * Static helpers that look up the config from ConfigProvider2 on each call and return its
 * readiness or label.
 */
package app.dratelor;

import android.content.Context;

public class PlayerUtils {

    public static boolean isReady(Context context) {
        return ConfigProvider2.getConfig(context).isReady();
    }

    public static String getLabel(Context context) {
        return ConfigProvider2.getConfig(context).getLabel();
    }
}
