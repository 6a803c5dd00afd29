package com.alberio.wsrtcsdk.room.command;

import com.alberio.wsrtcsdk.auth.AuthManager;
import com.alberio.wsrtcsdk.config.RequestCommand;
import com.alberio.wsrtcsdk.config.SdkConfig;
import com.alberio.wsrtcsdk.utils.ALog;
import com.alberio.wsrtcsdk.utils.DeviceUtil;

import org.json.JSONException;
import org.json.JSONStringer;

/**
 * Keeps its own token, userId, roomId and role fields, and overrides writeCommonParams so that
 * only these fields are written.
 */
public class VRoomRequestCommand extends RequestCommand {
    protected String token2;
    protected String userId2;
    protected String roomId4;
    protected int userRole2;
    private String vRoomId;

    public VRoomRequestCommand(String roomId, String userId, String command) {
        this.userId2 = userId;
        this.roomId4 = roomId;
        // The default role of 0 is used unless auth is enabled and provides a permission index.
        this.userRole2 = 0;
        this.command = command;
    }

    public VRoomRequestCommand(String roomId, String userId, String vRoomId, String command) {
        this.userId2 = userId;
        this.roomId4 = roomId;
        this.userRole2 = 0;
        this.command = command;
        this.vRoomId = vRoomId;
    }

    @Override
    public String getName() {
        JSONStringer stringer = new JSONStringer();
        try {
            stringer.object();
            token2 = AuthManager.getInstance().getToken();
            // This command uses its own vRoom scene names instead of RtcScene.
            String scene = AuthManager.getInstance().isUserAuthEnabled() ? "rtcVRoom2" : "rtcVRoom1";
            writeCommonParams(stringer, scene);
            if (AuthManager.getInstance().isUserAuthEnabled()) {
                stringer.key("ticket").value(AuthManager.getInstance().getTicket());
            }
            stringer.key("param");

            stringer.object();

            // The "param" object is always written, and is empty when no vRoomId was given.
            if (vRoomId != null) {
                stringer.key("vRoomId").value(vRoomId);
            }

            stringer.endObject();

            stringer.endObject();
            return stringer.toString();
        } catch (JSONException e) {
            ALog.e("VRoomRequestCommand", "JSONException ", e);
        }
        return "";
    }

    @Override
    protected void writeCommonParams(JSONStringer stringer, String scene) throws JSONException {
        stringer.key("command").value(command);
        stringer.key("token").value(token2);
        stringer.key("appId").value(SdkConfig.appId);
        stringer.key("userId").value(userId2);
        stringer.key("scene").value(scene);
        stringer.key("host").value(SdkConfig.host);
        stringer.key("roomId").value(roomId4);
        stringer.key("deviceId").value(DeviceUtil.getUniqueDeviceId(SdkConfig.context));
        // The auth permission index replaces userRole2 only when auth is enabled and the index is
        // not -1.
        stringer.key("userRole").value(AuthManager.getInstance().isUserAuthEnabled() && AuthManager.getInstance().getPermissionIndex() != -1 ? AuthManager.getInstance().getPermissionIndex() : userRole2);
    }
}
