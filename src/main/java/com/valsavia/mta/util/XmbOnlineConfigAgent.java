package com.valsavia.mta.util;

import com.blankj.utilcode.util.Utils;

/**
 * The app as the online config knows it.
 */
public class XmbOnlineConfigAgent {

    /** The app's key with its server: its package name. */
    public static String getAppKey() {
        return Utils.getApp().getPackageName();
    }
}
