// Billing stand-in for the maker's payment SDK (no package; a billing service is not rebuilt): pay mode is on, the user has no VIP and no order.
package com.xvx.sdk.payment.vo;

import android.util.Log;

public class OrderBeanV2 {

    private static boolean sViP;

    /** Pay mode is on: paid features ask for VIP. */
    public static boolean hasPay() {
        return true;
    }

    public static boolean hasViP() {
        return sViP;
    }

    public static boolean hasPayNoViP() {
        return hasPay() && !hasViP();
    }

    /** No order is kept: no server confirms payments here, so the user stays without VIP. */
    public static void addOrderBeans(Object resultData) {
        Log.w("OrderBeanV2", "billing stand-in: order not kept: " + resultData);
    }

    /** For tests only (nothing in the app calls it): makes the user VIP, or not. */
    public static void setViPForTest(boolean viP) {
        sViP = viP;
    }
}
