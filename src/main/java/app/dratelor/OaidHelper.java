/*
 * Returns the device OAID through an OaidSdkClient created on the first call with a non-null
 * context, initialising it once and caching whether init reported support for every later call.
 */
package app.dratelor;

import android.content.Context;

public class OaidHelper implements OaidProvider {

    public OaidSdkClient mdidSdk;
    public boolean initialized = false;
    public boolean supported = false;

    @Override
    public String getOaid(Context context) {
        if (context == null) {
            return null;
        }
        if (!initialized) {
            mdidSdk = new OaidSdkClient();
            // Only an init result of 1 counts as supported.
            supported = mdidSdk.init(context, null) == 1;
            initialized = true;
        }
        DebugLog.log("getOAID", "isSupported", supported);
        return supported && mdidSdk.isSupported() ? mdidSdk.getOaid() : null;
    }
}
