// Stand-in for the remote configuration client library (not served by any registry). A sync posts
// the app configuration id and the attributes to the URL in the system property
// remoteconfiguration.endpoint and keeps the answer in table "configuration" (dbHelper).
package com.amazonaws.mobileconnectors.remoteconfiguration;

import android.content.Context;
import com.amazonaws.mobileconnectors.remoteconfiguration.exceptions.RemoteConfigurationException;
import com.amazonaws.mobileconnectors.remoteconfiguration.internal.ConfigurationDbHelper;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import org.json.JSONObject;

public class RemoteConfigurationManager {
    private static final Map<String, RemoteConfigurationManager> INSTANCES = new HashMap<>();

    /** The SQLite store of the configurations. */
    public final ConfigurationDbHelper dbHelper;
    private final String appConfigurationId;
    private final JSONObject defaultConfiguration;
    private final Map<String, Object> attributes = new LinkedHashMap<>();

    private RemoteConfigurationManager(Context context, String appConfigurationId, JSONObject defaultConfiguration) {
        this.dbHelper = new ConfigurationDbHelper(context);
        this.appConfigurationId = appConfigurationId;
        this.defaultConfiguration = defaultConfiguration;
    }

    /** The manager made for the id, or null. */
    public static synchronized RemoteConfigurationManager getInstance(String appConfigurationId) {
        return INSTANCES.get(appConfigurationId);
    }

    public static Builder forAppId(Context context, String appConfigurationId) {
        return new Builder(context, appConfigurationId);
    }

    public static class Builder {
        private final Context context;
        private final String appConfigurationId;
        private JSONObject defaultConfiguration;

        Builder(Context context, String appConfigurationId) {
            this.context = context;
            this.appConfigurationId = appConfigurationId;
        }

        public Builder withDefaultConfiguration(JSONObject configuration) {
            this.defaultConfiguration = configuration;
            return this;
        }

        public RemoteConfigurationManager createOrGet() {
            synchronized (RemoteConfigurationManager.class) {
                return INSTANCES.computeIfAbsent(appConfigurationId,
                        id -> new RemoteConfigurationManager(context, id, defaultConfiguration));
            }
        }
    }

    public Attributes openAttributes() {
        return new Attributes(attributes);
    }

    /** The stored configuration, else the default given at creation, else null. */
    public Configuration openConfiguration() {
        Configuration stored = dbHelper.read(appConfigurationId);
        if (stored == null && defaultConfiguration != null) {
            return new Configuration(defaultConfiguration.toString());
        }
        return stored;
    }

    /** Syncs on the calling thread and reports the outcome, once, to the callback. */
    public void sync(ConfigurationSyncCallback callback) {
        Runnable outcome;
        try {
            String endpoint = System.getProperty("remoteconfiguration.endpoint");
            if (endpoint == null || endpoint.isEmpty()) {
                throw new RemoteConfigurationException("No configuration endpoint is set (remoteconfiguration.endpoint)");
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(endpoint).openConnection();
            try {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                JSONObject request = new JSONObject().put("appConfigurationId", appConfigurationId);
                JSONObject sent = new JSONObject();
                synchronized (attributes) {
                    for (Map.Entry<String, Object> attribute : attributes.entrySet()) {
                        sent.put(attribute.getKey(), attribute.getValue() == null ? JSONObject.NULL : attribute.getValue());
                    }
                }
                request.put("attributes", sent);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(request.toString().getBytes(StandardCharsets.UTF_8));
                }
                int status = connection.getResponseCode();
                if (status == 429) {
                    String retryAfter = connection.getHeaderField("Retry-After");
                    long retryAfterMillis = (retryAfter == null ? 0L : Long.parseLong(retryAfter.trim())) * 1000L;
                    outcome = () -> callback.onThrottle(retryAfterMillis);
                } else if (status / 100 != 2) {
                    throw new RemoteConfigurationException("Configuration sync failed with HTTP " + status);
                } else {
                    Configuration answer;
                    try (InputStream in = connection.getInputStream()) {
                        ByteArrayOutputStream body = new ByteArrayOutputStream();
                        in.transferTo(body);
                        answer = new Configuration(body.toString(StandardCharsets.UTF_8.name()));
                    }
                    Configuration stored = dbHelper.read(appConfigurationId);
                    if (stored != null && stored.getAsString().equals(answer.getAsString())) {
                        outcome = () -> callback.onConfigurationUnmodified(stored);
                    } else {
                        dbHelper.write(appConfigurationId, answer.getAsString());
                        outcome = () -> callback.onConfigurationModified(answer);
                    }
                }
            } finally {
                connection.disconnect();
            }
        } catch (Exception exception) {
            outcome = () -> callback.onFailure(exception);
        }
        outcome.run();
    }
}
