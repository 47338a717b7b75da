/*
 * Builds a fresh JSON object holding every key of both inputs, with b's value replacing a's on a
 * shared key. Either input may be null and is then skipped.
 */
package app.dratelor;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonMerger {
    public static JSONObject merge(JSONObject a, JSONObject b) {
        JSONObject merged = new JSONObject();
        try {
            for (JSONObject obj : new JSONObject[]{a, b}) {
                if (obj != null) {
                    Iterator<String> keys = obj.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        merged.put(key, obj.get(key));
                    }
                }
            }
        } catch (JSONException e) {
            // A failing put is logged and not rethrown, so the caller gets the partly merged
            // object.
            ErrorLogger.log(e);
        }
        return merged;
    }
}
