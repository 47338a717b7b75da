// Stand-in for the MSA OAID SDK client (a device identifier service, not served): there is no OAID service here, so init reports the device unsupported.
package app.dratelor;

import android.content.Context;

public class OaidSdkClient {

    /** Starts the SDK; 1 means the device supports OAID. */
    public int init(Context context, Object listener) {
        return 0;
    }

    public boolean isSupported() {
        return false;
    }

    public String getOaid() {
        return null;
    }
}
