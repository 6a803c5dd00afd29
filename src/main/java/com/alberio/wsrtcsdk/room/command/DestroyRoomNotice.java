package com.alberio.wsrtcsdk.room.command;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The room server's notice that the room was destroyed: {command:"destroyRm", msgSeq, param}.
 * It is handed on to the room listener as it stands; a message that is not JSON throws.
 */
public class DestroyRoomNotice {
    /**
     * Only checks that the message is JSON; nothing from it is kept.
     */
    public DestroyRoomNotice(String json) throws JSONException {
        new JSONObject(json);
    }
}
