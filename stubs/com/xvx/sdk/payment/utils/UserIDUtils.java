// Stand-in for the maker's payment SDK (no package): masking of contact numbers for display.
package com.xvx.sdk.payment.utils;

public class UserIDUtils {

    /** Keeps the first 3 and last 4 characters and stars the rest, e.g. 13812345678 gives 138****5678; shorter text is kept. */
    public static String getStarTel(String tel) {
        if (tel == null || tel.length() < 8) return tel;
        StringBuilder sb = new StringBuilder(tel.substring(0, 3));
        for (int i = 3; i < tel.length() - 4; i++) sb.append('*');
        return sb.append(tel.substring(tel.length() - 4)).toString();
    }
}
