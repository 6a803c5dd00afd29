/*
 * Body of the "dispatch" request sent to the room dispatch endpoint. It writes the same common
 * fields and empty param object as RequestCommand, but it never adds the user-auth ticket.
 */
package com.alberio.wsrtcsdk.dispatch;

import com.alberio.wsrtcsdk.auth.AuthManager;
import com.alberio.wsrtcsdk.config.RequestCommand;
import com.alberio.wsrtcsdk.room.command.RtcScene;
import com.alberio.wsrtcsdk.utils.ALog;

import org.json.JSONException;
import org.json.JSONStringer;

public class DispatchCommand extends RequestCommand {
    public DispatchCommand(String userId, int userRole) {
        this.userId = userId;
        this.userRole = userRole;
        command = "dispatch";
    }

    @Override
    public String getBody() {
        JSONStringer js = new JSONStringer();
        try {
            js.object();
            // Fetching the token first may run authentication, and it sets the token that
            // writeCommonParams then writes.
            token = AuthManager.getInstance().getToken();
            writeCommonParams(js, RtcScene.getSceneName());  // 场景名称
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
}
