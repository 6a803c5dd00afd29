/*
 * Parses a response string and copies the strings in result.vRoomId into roomIds.
 */
package com.alberio.wsrtcsdk.room.command;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VRoomListResponse extends BaseResponse {
    public List<String> roomIds;

    public VRoomListResponse(String response) throws JSONException {
        JSONObject json = new JSONObject(response);
        // A missing result object throws JSONException, while a missing or non-array vRoomId
        // leaves roomIds null rather than empty.
        JSONArray vRoomId = json.getJSONObject("result").optJSONArray("vRoomId");
        if (vRoomId == null) {
            return;
        }
        roomIds = new LinkedList<>();
        for (int i = 0; i < vRoomId.length(); i++) {
            roomIds.add((String) vRoomId.get(i));
        }
    }
}
