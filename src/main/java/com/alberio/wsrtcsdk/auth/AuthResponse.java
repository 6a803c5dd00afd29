/*
 * Result of the auth request. AuthManager sets appId, userId and appKey as the cache key, and
 * parseResponse fills status, msg and token from the reply.
 */
package com.alberio.wsrtcsdk.auth;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthResponse {
    public String msg;
    public int status;
    public String token = "";
    public String userId = "";
    public String appId;
    public String appKey;

    public AuthResponse() {
    }

    public AuthResponse(String appId, String userId, String appKey) {
        this.appId = appId;
        this.userId = userId;
        this.appKey = appKey;
    }

    /**
     * A missing status parses as -1, so it counts as a failure, and a missing msg or token becomes
     * an empty string. Parsing throws if the body is not a JSON object.
     */
    public void parseResponse(String json) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);
        status = jsonObject.optInt("status", -1);
        msg = jsonObject.optString("msg");
        token = jsonObject.optString("token");
    }
}
