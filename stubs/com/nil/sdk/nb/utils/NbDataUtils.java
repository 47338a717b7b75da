// Stand-in for the maker's SDK data helper (com.nil.sdk.nb.utils.NbDataUtils): converts JSON or an object through Gson.
package com.nil.sdk.nb.utils;

import com.google.gson.Gson;

public class NbDataUtils {
    public static <T> T getMyType(Object data, Class<T> type) {
        if (data == null) return null;
        if (type.isInstance(data)) return type.cast(data);
        Gson gson = new Gson();
        try {
            return gson.fromJson(data instanceof String ? (String) data : gson.toJson(data), type);
        } catch (Exception e) {
            return null;
        }
    }
}
