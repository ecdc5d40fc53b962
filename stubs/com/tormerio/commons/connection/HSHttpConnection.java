// Stand-in for the maker's framework (not served by any registry): one synchronous HTTP request
// through HttpURLConnection.
package com.tormerio.commons.connection;

import com.tormerio.commons.connection.httplib.HttpRequest;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class HSHttpConnection {

    public enum HSConnectionStatus {
        Finished,
        Failed
    }

    private final String url;
    private final HttpRequest.Method method;
    private final String contentType;
    private final byte[] body;
    private HSConnectionStatus status;
    private int responseCode;
    private String responseMessage = "";
    protected String responseBody = "";

    public HSHttpConnection(String url, HttpRequest.Method method, String contentType, byte[] body) {
        this.url = url;
        this.method = method;
        this.contentType = contentType;
        this.body = body;
    }

    /**
     * Finished once any HTTP answer was read, whatever its code; Failed when none came.
     */
    public void startSync() {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method.name());
            connection.setRequestProperty("Content-Type", contentType);
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            responseCode = connection.getResponseCode();
            responseMessage = connection.getResponseMessage();
            InputStream in = responseCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (in != null) {
                try (InputStream answer = in) {
                    responseBody = new String(answer.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
            status = HSConnectionStatus.Finished;
        } catch (IOException e) {
            responseMessage = e.toString();
            status = HSConnectionStatus.Failed;
        }
    }

    public HSConnectionStatus getStatus() {
        return status;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponseMessage() {
        return responseMessage;
    }
}
