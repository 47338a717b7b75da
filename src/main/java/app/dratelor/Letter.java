/*
 * Immutable pair of an envelope string and a body string, where the body can be parsed on demand
 * into a JSON object.
 */
package app.dratelor;

import android.text.TextUtils;

import org.json.JSONObject;

public final class Letter {
    public final String envelope;
    public final String body;

    public Letter(String envelope, String body) {
        this.envelope = envelope;
        this.body = body;
    }

    @Override
    public String toString() {
        return String.format("<Letter envelop=%s body=%s>", this.envelope, this.body);
    }

    public String getEnvelope() {
        return this.envelope;
    }

    /**
     * Returns null for a null or empty body and also when the body is not valid JSON, after
     * logging the parse error, so callers must check for null.
     */
    public JSONObject parseBody() {
        JSONObject jSONObject = null;
        if (!TextUtils.isEmpty(this.body)) {
            try {
                jSONObject = new JSONObject(this.body);
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }
        return jSONObject;
    }

    public String getBody() {
        return this.body;
    }
}
