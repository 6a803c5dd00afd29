/*
 * Parses startTimeUs and endTimeUs from the reply's result object. A missing result throws
 * JSONException, and each missing field reads as 0.
 */
package com.alberio.wsrtcsdk.room.command;

import org.json.JSONException;
import org.json.JSONObject;

public class TimeRangeResponse extends BaseResponse {
    public long startTimeUs;
    public long endTimeUs;

    public TimeRangeResponse(String msg) throws JSONException {
        JSONObject root = new JSONObject(msg);
        JSONObject result = root.getJSONObject("result");
        startTimeUs = result.optLong("startTimeUs");
        endTimeUs = result.optLong("endTimeUs");
    }
}
