/*
 * Builds the ping body sent by the room heartbeat. It carries the app, user, scene, host, room id,
 * a user role and an empty param object. An empty string is returned if the stringer throws.
 */
package com.alberio.wsrtcsdk.room.command;

import com.alberio.wsrtcsdk.auth.AuthManager;
import com.alberio.wsrtcsdk.config.SdkConfig;
import com.alberio.wsrtcsdk.utils.ALog;
import com.alberio.wsrtcsdk.utils.network.AbstractWorker;

import org.json.JSONException;
import org.json.JSONStringer;

public class PingRequest extends AbstractWorker {
    protected String userId;
    protected String roomId;
    protected int userRole;

    public PingRequest(String roomId, String userId, int userRole) {
        this.userId = userId;
        this.roomId = roomId;
        this.userRole = userRole;
    }

    @Override
    public String getBody() {
        JSONStringer js = new JSONStringer();
        try {
            js.object();
            {
                js.key("command").value("ping");
                js.key("appId").value(SdkConfig.appId);
                js.key("userId").value(userId);
                js.key("scene").value(RtcScene.getSceneName());
                js.key("host").value(SdkConfig.host);
                js.key("roomId").value(roomId);
                int userRole = 0;
                // The auth permission index replaces the constructor's role only when user auth is
                // enabled and the index is not -1. With auth on and index 2 the role sent is 2;
                // with index -1 it is the constructor value.
                if (AuthManager.getInstance().isUserAuthEnabled() && AuthManager.getInstance().getPermissionIndex() != -1) {
                    userRole = AuthManager.getInstance().getPermissionIndex();
                } else {
                    userRole = this.userRole;
                }
                js.key("userRole").value(userRole);
                js.key("param");
                js.object();
                js.endObject();
            }
            js.endObject();
            return js.toString();
        } catch (JSONException e) {
            ALog.e("ContentValues", "JSONException ", e);
        }
        return "";
    }
}
