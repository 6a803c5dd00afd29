package com.alberio.wsrtcsdk.room.command;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The room server's notice that a virtual room was left: {command, msgSeq, param:{vRoomId}}.
 * quitUsers is filled by the receiver from its own member list.
 */
public class VRoomQuitEvent {
    public String vRoomId;
    public List<RoomUser> quitUsers;

    public VRoomQuitEvent(String json) throws JSONException {
        JSONObject root = new JSONObject(json);
        // A missing "param" throws JSONException; a missing vRoomId gives "".
        vRoomId = root.getJSONObject("param").optString("vRoomId");
    }
}
