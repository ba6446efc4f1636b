// Stand-in for the remote configuration client library: a configuration as 001_com reads it.
package com.amazonaws.mobileconnectors.remoteconfiguration;

import com.amazonaws.mobileconnectors.remoteconfiguration.internal.c;
import org.json.JSONException;
import org.json.JSONObject;

public class Configuration extends c {
    public Configuration(String json) {
        super(json);
    }

    /** The configuration as a JSON object, or null when its text is not one. */
    public JSONObject getAsJsonObject() {
        try {
            return new JSONObject(a);
        } catch (JSONException e) {
            return null;
        }
    }
}
