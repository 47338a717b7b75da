package app.dratelor;

public class IpAddressUtils {

    /** The IPv4 address of this device on the local network, or null when it has none. */
    public static String getLocalIpAddress() {
        String ip = com.blankj.utilcode.util.NetworkUtils.getIPAddress(true);
        return ip == null || ip.isEmpty() ? null : ip;
    }
}
