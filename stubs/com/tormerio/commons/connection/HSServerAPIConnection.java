// Stand-in for the maker's framework (not served by any registry): a JSON request to a server
// API, with the answer read as JSON.
package com.tormerio.commons.connection;

import com.tormerio.commons.connection.httplib.HttpRequest;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public class HSServerAPIConnection extends HSHttpConnection {

    public HSServerAPIConnection(String url, HttpRequest.Method method, JSONObject body) {
        super(url, method, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The answer's body parsed, or null when it is not a JSON object.
     */
    public JSONObject getBodyJSON() {
        try {
            return new JSONObject(responseBody);
        } catch (JSONException e) {
            return null;
        }
    }
}
