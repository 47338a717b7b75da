// Stand-in for the maker's native codec XSE (its library can't be had): it decodes and encodes nothing and returns the text it is given.
package com.android.core;

import android.content.Context;

public class XSE {

    /** There is no native agent to set up. */
    public static boolean IAgent(Context context, String jskSign, String pkgSign) {
        return false;
    }

    /** There is no native agent to free. */
    public static boolean FAgent() {
        return false;
    }

    public static String DAgent(Context context, String jskSign, String pkgSign, String data) {
        return data;
    }

    public static String EAgent(Context context, String jskSign, String pkgSign, String data) {
        return data;
    }

    public static String MtaDAgent(Context context, String jskSign, String pkgSign, String data) {
        return data;
    }

    public static String MtaEAgent(Context context, String jskSign, String pkgSign, String data) {
        return data;
    }

    public static String DataDAgent(Context context, String jskSign, String pkgSign, String data) {
        return data;
    }

    public static String DataEAgent(Context context, String jskSign, String pkgSign, String data) {
        return data;
    }

    public static String MixDAgent(Context context, String jskSign, String pkgSign, String data) {
        return data;
    }

    public static String MixEAgent(Context context, String jskSign, String pkgSign, String data) {
        return data;
    }
}
