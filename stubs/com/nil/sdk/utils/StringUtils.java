// Stand-in for the maker's SDK string helpers (com.nil.sdk.utils.StringUtils).
package com.nil.sdk.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

public class StringUtils {

    /** Null, blank or the text "null". */
    public static boolean isNullStr(String s) {
        return s == null || s.trim().isEmpty() || "null".equalsIgnoreCase(s.trim());
    }

    public static boolean noNullStr(String s) {
        return !isNullStr(s);
    }

    /** The value, or the default when the value is a null string. */
    public static String getValue(String value, String def) {
        return noNullStr(value) ? value : def;
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public static boolean containsIgnoreCase(String s, String part) {
        return s != null && part != null && s.toLowerCase().contains(part.toLowerCase());
    }

    public static String getExcetionInfo(Throwable e) {
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }
}
