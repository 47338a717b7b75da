package app.dratelor;

import android.content.Context;
import android.net.wifi.WifiManager;

public class NetworkUtils {

    /**
     * Wi-Fi drops multicast packets such as SSDP replies unless a multicast lock is held. The lock
     * is returned already acquired; the caller releases it.
     */
    public static WifiManager.MulticastLock acquireMulticastLock(Context context, String tag) {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifi == null) return null;
        WifiManager.MulticastLock lock = wifi.createMulticastLock(tag);
        lock.setReferenceCounted(false);
        lock.acquire();
        return lock;
    }
}
