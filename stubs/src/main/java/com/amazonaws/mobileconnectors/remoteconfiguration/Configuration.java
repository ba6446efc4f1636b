// Stand-in for the remote configuration client library: a configuration, kept as its JSON text.
package com.amazonaws.mobileconnectors.remoteconfiguration;

import org.json.JSONException;
import org.json.JSONObject;

public class Configuration {
    private final String json;

    public Configuration(String json) {
        this.json = json;
    }

    /** The configuration's JSON text. */
    public String getAsString() {
        return json;
    }

    /** The configuration as a JSON object, or null when its text is not one. */
    public JSONObject getAsJsonObject() {
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            return null;
        }
    }
}
