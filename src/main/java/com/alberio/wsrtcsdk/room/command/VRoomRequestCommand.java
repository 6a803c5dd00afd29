/*
 * Builds JSON request bodies for virtual-room commands whose name the caller supplies. It keeps
 * its own token, user, room and role fields and overrides writeCommonParams to write them, so the
 * common header comes from these fields. getBody refreshes ownToken from AuthManager and picks
 * scene rtcVRoom2 with user auth or rtcVRoom1 without. It adds the ticket when auth is on and
 * nests an optional vRoomId under param. On JSONException it logs and returns an empty string.
 */
package com.alberio.wsrtcsdk.room.command;

import com.alberio.wsrtcsdk.auth.AuthManager;
import com.alberio.wsrtcsdk.config.RequestCommand;
import com.alberio.wsrtcsdk.config.SdkConfig;
import com.alberio.wsrtcsdk.utils.ALog;
import com.alberio.wsrtcsdk.utils.DeviceUtil;

import org.json.JSONException;
import org.json.JSONStringer;

public class VRoomRequestCommand extends RequestCommand {
    /**
     * Filled from AuthManager on each getBody call, just before writeCommonParams writes it, and
     * null until the first call.
     */
    protected String ownToken;
    protected String ownUserId;
    protected String ownRoomId;
    /**
     * Set to 0 by both constructors and used as the fallback value for the userRole key.
     */
    protected int ownUserRole;
    private String vRoomId;

    /**
     * Without a vRoomId the param object is written empty, as {}.
     */
    public VRoomRequestCommand(String roomId, String userId, String command) {
        this.ownUserId = userId;
        this.ownRoomId = roomId;
        this.ownUserRole = 0;
        this.command = command;
    }

    public VRoomRequestCommand(String roomId, String userId, String vRoomId, String command) {
        this.ownUserId = userId;
        this.ownRoomId = roomId;
        this.ownUserRole = 0;
        this.command = command;
        this.vRoomId = vRoomId;
    }

    @Override
    public String getBody() {
        JSONStringer stringer = new JSONStringer();
        try {
            stringer.object();
            ownToken = AuthManager.getInstance().getToken();
            String scene = AuthManager.getInstance().isUserAuthEnabled() ? "rtcVRoom2" : "rtcVRoom1";
            writeCommonParams(stringer, scene);
            if (AuthManager.getInstance().isUserAuthEnabled()) {
                stringer.key("ticket").value(AuthManager.getInstance().getTicket());
            }
            stringer.key("param");

            stringer.object();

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
        stringer.key("token").value(ownToken);
        stringer.key("appId").value(SdkConfig.appId);
        stringer.key("userId").value(ownUserId);
        stringer.key("scene").value(scene);
        stringer.key("host").value(SdkConfig.host);
        stringer.key("roomId").value(ownRoomId);
        stringer.key("deviceId").value(DeviceUtil.getUniqueDeviceId(SdkConfig.context));
        // The auth permission index replaces ownUserRole only when auth is enabled and the index is
        // not -1.
        stringer.key("userRole").value(AuthManager.getInstance().isUserAuthEnabled() && AuthManager.getInstance().getPermissionIndex() != -1 ? AuthManager.getInstance().getPermissionIndex() : ownUserRole);
    }
}
