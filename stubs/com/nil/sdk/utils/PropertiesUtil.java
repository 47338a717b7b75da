// Stand-in for the maker's SDK properties reader (com.nil.sdk.utils.PropertiesUtil): key=value files in res/raw.
package com.nil.sdk.utils;

import com.blankj.utilcode.util.Utils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class PropertiesUtil {
    private static final PropertiesUtil INSTANCE = new PropertiesUtil();
    private final Map<Integer, Properties> loaded = new HashMap<>();

    public static PropertiesUtil getInstance() {
        return INSTANCE;
    }

    /** The value of key in the raw resource, or the key itself when it has none. */
    public synchronized String getValue(int rawRes, String key) {
        Properties p = loaded.get(rawRes);
        if (p == null) {
            p = new Properties();
            try (InputStream in = Utils.getApp().getResources().openRawResource(rawRes)) {
                p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            } catch (Exception e) {
                e.printStackTrace();
            }
            loaded.put(rawRes, p);
        }
        return p.getProperty(key, key);
    }
}
