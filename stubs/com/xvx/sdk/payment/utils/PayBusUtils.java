// Stand-in for the maker's payment SDK (no package): the pay event bus; nothing in the app subscribes, so events are logged.
package com.xvx.sdk.payment.utils;

import android.util.Log;

public class PayBusUtils {

    public static void post(int what, Object data) {
        Log.i("PayBusUtils", what + ": " + data);
    }
}
