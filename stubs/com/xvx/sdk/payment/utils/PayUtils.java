// Billing stand-in for the maker's payment SDK (no package; a billing service is not rebuilt): opens no shop, the user stays unpaid.
package com.xvx.sdk.payment.utils;

import android.app.Activity;
import android.widget.Toast;

public class PayUtils {

    /** Says that paying is not available; no shop opens. */
    public static void gotoBuyViPUI(Activity activity) {
        if (activity != null) Toast.makeText(activity, "支付服务不可用，无法开通VIP", Toast.LENGTH_SHORT).show();
    }

    /** Says that no user is signed in; no account page opens. */
    public static void gotoPersonalDataUI(Activity activity) {
        if (activity != null) Toast.makeText(activity, "未登录账号，没有个人资料", Toast.LENGTH_SHORT).show();
    }
}
