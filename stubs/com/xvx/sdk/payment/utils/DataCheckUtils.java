// Stand-in for the maker's payment SDK (no package): input checks before text is sent to the server.
package com.xvx.sdk.payment.utils;

public class DataCheckUtils {

    /** True when the text has a character outside the 3-byte UTF-8 range (emoji and other surrogate pairs, or a broken pair). */
    public static boolean isIllegalUTF8(String text) {
        if (text == null) return false;
        for (int i = 0; i < text.length(); i++) {
            if (Character.isSurrogate(text.charAt(i))) return true;
        }
        return false;
    }
}
