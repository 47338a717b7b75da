package app.dratelor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A payment page config: whether it is on, and its JSON.
 */
public abstract class BaseConfig {

    public abstract boolean isEnabled();

    public abstract JSONObject buildConfig() throws JSONException;

    /**
     * The JSON that names a page by its type and method.
     */
    protected JSONObject build(String type, String method) throws JSONException {
        JSONObject config = new JSONObject();
        config.put("type", type);
        config.put("method", method);
        return config;
    }
}
