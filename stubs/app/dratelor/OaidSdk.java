// Stand-in for a vendor OAID SDK (a device identifier service, not served): there is no OAID service here, so the device is unsupported.
package app.dratelor;

import android.content.Context;

public final class OaidSdk {

    public static void init(Context context) {
    }

    public static boolean isSupported() {
        return false;
    }

    public static String getOaid(Context context) {
        return null;
    }
}
