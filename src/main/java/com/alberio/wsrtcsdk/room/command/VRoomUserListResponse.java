/*
 * Parses a user-list message, including each entry's vRoomId, into its command, msgSeq and a list
 * of RoomUser entries built from param.users. A missing param or users array throws JSONException,
 * while missing entry fields become empty strings or 0.
 */
package com.alberio.wsrtcsdk.room.command;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VRoomUserListResponse extends BaseResponse {
    public String command;
    public int msgSeq;
    public List<RoomUser> users;

    public VRoomUserListResponse(String msg) throws JSONException {
        JSONObject root = new JSONObject(msg);
        command = root.optString("command");
        msgSeq = root.optInt("msgSeq");

        JSONObject param = root.getJSONObject("param");
        JSONArray userArray = param.getJSONArray("users");
        users = new LinkedList<RoomUser>();
        for (int i = 0; i < userArray.length(); i++) {
            JSONObject obj = userArray.getJSONObject(i);
            RoomUser item = new RoomUser();
            item.userId = obj.optString("userId");
            item.appId = obj.optString("appId");
            item.vRoomId = obj.optString("vRoomId");
            // roomId and channelId, roomOwner and anchorId, the three pull URL fields, and
            // userRole and role each share one parsed value.
            item.roomId = item.channelId = obj.optString("roomId");
            item.roomOwner = item.anchorId = obj.optString("roomOwner");
            item.pushUrl = obj.optString("pushUrl");
            item.pullUrl = item.url = item.streamUri = obj.optString("pullUrl");
            item.userRole = item.role = obj.optInt("userRole");
            users.add(item);
        }
    }
}
