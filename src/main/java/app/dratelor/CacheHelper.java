/*
 * Thin static pass-throughs to ACacheUtils for reading a code and for storing or reading a cache
 * value by key, with no logic of their own.
 */
package app.dratelor;

import com.nil.sdk.utils.ACacheUtils;

public class CacheHelper {

    private static final String CACHE_KEY = "\u810d\u9db4\u63a9\u5d6f\u970f\u6676\u8347\u624e\u7ff0\u74c3\u99f6\u6bf6\u7082";

    public static String getCode() {
        return ACacheUtils.getCode();
    }

    public static void putCache(String key, String value) {
        ACacheUtils.setCacheValue(key, value);
    }

    public static String getCache(String key) {
        return ACacheUtils.getCacheValue(key);
    }
}
