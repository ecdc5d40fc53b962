// Stand-in for the maker's framework (not served by any registry): reads the settings file
// hsconfig.json that ships in the library's resources.
package com.tormerio.commons.config;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class HSConfig {
    private static JSONObject settings;

    /**
     * Walks the path of keys from the top of the settings; the string at its end, or "" when the
     * path is missing.
     */
    public static synchronized String getString(String... path) {
        if (settings == null) {
            try (InputStream in = HSConfig.class.getClassLoader().getResourceAsStream("hsconfig.json")) {
                settings = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } catch (IOException | JSONException e) {
                throw new IllegalStateException("hsconfig.json unreadable", e);
            }
        }
        JSONObject node = settings;
        for (int i = 0; i < path.length - 1 && node != null; i++) {
            node = node.optJSONObject(path[i]);
        }
        return node == null ? "" : node.optString(path[path.length - 1]);
    }
}
