// Stand-in for the remote configuration client library: the attributes a sync sends along.
package com.amazonaws.mobileconnectors.remoteconfiguration;

import java.util.Map;

public class Attributes {
    private final Map<String, Object> values;

    Attributes(Map<String, Object> values) {
        this.values = values;
    }

    public Attributes addAttribute(String name, Object value) {
        synchronized (values) {
            values.put(name, value);
        }
        return this;
    }
}
