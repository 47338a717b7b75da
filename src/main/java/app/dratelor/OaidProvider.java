package app.dratelor;

import android.content.Context;

/**
 * Gives the device's OAID (open anonymous device id), or null where the device has none.
 */
public interface OaidProvider {

    String getOaid(Context context);
}
