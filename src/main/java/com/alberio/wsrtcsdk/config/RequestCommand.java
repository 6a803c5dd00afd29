/*
 * Base request command whose body is a JSON object made of the shared fields from
 * writeCommonParams plus a param object, which subclasses such as AuthCommand and DispatchCommand
 * fill in or leave empty. The token is fetched from AuthManager when the body is built, and that
 * can start an authentication.
 */
package com.alberio.wsrtcsdk.config;

import com.alberio.wsrtcsdk.auth.AuthManager;
import com.alberio.wsrtcsdk.room.command.RtcScene;
import com.alberio.wsrtcsdk.utils.ALog;
import com.alberio.wsrtcsdk.utils.DeviceUtil;
import com.alberio.wsrtcsdk.utils.network.AbstractWorker;

import org.json.JSONException;
import org.json.JSONStringer;

public class RequestCommand extends AbstractWorker {
    protected String roomId;
    protected int userRole;
    protected String command;
    protected String token;
    protected String userId;

    public RequestCommand() {
    }

    public RequestCommand(String roomId, String userId, int userRole, String command) {
        this.userId = userId;
        this.roomId = roomId;
        this.userRole = userRole;
        this.command = command;
    }

    @Override
    public String getBody() {
        JSONStringer js = new JSONStringer();
        try {
            js.object();
            // This must run before writeCommonParams and getTicket, because it refreshes
            // AuthManager's credentials and sets the token field that writeCommonParams writes.
            token = AuthManager.getInstance().getToken();
            writeCommonParams(js, RtcScene.getSceneName());
            if (AuthManager.getInstance().isUserAuthEnabled()) {
                js.key("ticket").value(AuthManager.getInstance().getTicket());
            }
            js.key("param");
            js.object();
            js.endObject();
            js.endObject();
            return js.toString();
        } catch (JSONException e) {
            ALog.e("RequestCommand", "JSONException ", e);
        }

        return "";
    }

    /**
     * Subclasses must set token before calling this. The userRole sent is the user-auth permission
     * index when user auth is enabled and that index is not -1, and otherwise the role given to
     * the constructor; for example, userRole 1 with index 3 sends 3.
     */
    protected void writeCommonParams(JSONStringer js, String scene) throws JSONException {
        js.key("command").value(command);
        js.key("token").value(token);
        js.key("appId").value(SdkConfig.appId);
        js.key("userId").value(userId);
        js.key("scene").value(scene);
        js.key("host").value(SdkConfig.host);

        js.key("roomId").value(roomId);
        js.key("deviceId").value(DeviceUtil.getUniqueDeviceId(SdkConfig.context));
        js.key("userRole").value(
                AuthManager.getInstance().isUserAuthEnabled() &&
                (AuthManager.getInstance().getPermissionIndex() != -1)
                ? AuthManager.getInstance().getPermissionIndex() : userRole);
    }

    public String getUserId() {
        return userId;
    }
}
