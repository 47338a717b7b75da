// Stand-in for the maker's payment SDK (no package; sign-in is not rebuilt): no user is signed in.
package com.xvx.sdk.payment.db;

public class UserLoginDb {

    /** No user is signed in: the default. */
    public static String getUserName(String def) {
        return def;
    }
}
