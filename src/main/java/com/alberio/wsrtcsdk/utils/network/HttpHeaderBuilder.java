/*
 * Holds HTTP request settings with defaults of POST, 10-second timeouts, no compression and no
 * retries, plus a header map filled by one of three presets.
 */
package com.alberio.wsrtcsdk.utils.network;

import com.alberio.wsrtcsdk.auth.AuthManager;

import java.util.HashMap;
import java.util.Map;

public class HttpHeaderBuilder {
    public String method = "POST";
    public int connectTimeout = 10 * 1000;
    public int readTimeout = 10 * 1000;
    public boolean compressed = false;
    public int retryCount = 0;
    /**
     * Stays null until a set*Headers method runs; each preset replaces the whole map, so headers
     * from an earlier call are lost.
     */
    public Map<String, String> headers;
    public HttpHeaderBuilder setJsonHeaders() {
        headers = new HashMap<>();
        headers.put("accept", "*/*");
        headers.put("Connection", "Keep-Alive");
        headers.put("Charset", "UTF-8");
        headers.put("Content-Type", "application/json");
        return this;
    }

    public HttpHeaderBuilder setRtcHeaders(String appId, String userId, String token) {
        headers = new HashMap<>();
        headers.put("Content-Type", "text/plain; charset=utf-8");
        headers.put("X-RTC-App-ID", appId);
        headers.put("X-RTC-User-ID", userId);
        headers.put("X-RTC-Token", token);
        // The ticket header is added only while user auth is enabled.
        if (AuthManager.getInstance().isUserAuthEnabled()) {
            headers.put("X-RTC-TICKET", AuthManager.getInstance().getTicket());
        }
        return this;
    }

    public HttpHeaderBuilder setTextHeaders(){
        headers = new HashMap<>();
        headers.put("Content-Type", "text/plain");
        return this;
    }
}
