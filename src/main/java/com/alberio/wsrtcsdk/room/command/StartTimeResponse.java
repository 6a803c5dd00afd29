/*
 * Parses startTimeUs from the reply's result object. A missing result throws JSONException, and a
 * missing field reads as 0.
 */
package com.alberio.wsrtcsdk.room.command;

import org.json.JSONException;
import org.json.JSONObject;

public class StartTimeResponse extends BaseResponse {
    public long startTimeUs;

    public StartTimeResponse(String msg) throws JSONException {
        JSONObject root = new JSONObject(msg);
        JSONObject result = root.getJSONObject("result");
        startTimeUs = result.optLong("startTimeUs");
    }
}
