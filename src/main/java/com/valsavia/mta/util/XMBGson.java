package com.valsavia.mta.util;

import com.google.gson.Gson;

/**
 * The one Gson of the signed client.
 */
public class XMBGson {
    private static final Gson gson = new Gson();

    public static Gson getGson() {
        return gson;
    }
}
