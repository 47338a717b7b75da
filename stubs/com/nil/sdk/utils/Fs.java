// Stand-in for the maker's SDK class lookup (com.nil.sdk.utils.Fs).
package com.nil.sdk.utils;

public class Fs {
    public static boolean findMyClass(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }
}
