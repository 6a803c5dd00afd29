/*
 * Builds the JSON body of the destroyRm command. It holds the common scene fields, a ticket when
 * user auth is enabled, and a param object with the optional server IP list and rtcV 2. An empty
 * string is returned if the stringer throws.
 */
package com.alberio.wsrtcsdk.room.command;

import com.alberio.wsrtcsdk.auth.AuthManager;
import com.alberio.wsrtcsdk.config.RequestCommand;
import com.alberio.wsrtcsdk.utils.ALog;

import org.json.JSONException;
import org.json.JSONStringer;

public class DestroyRoomRequest extends RequestCommand {

    private String[] serverIps;

    public DestroyRoomRequest(String roomId, String userId, String[] serverIps) {
        this.roomId = roomId;
        this.userId = userId;
        this.userRole = 0;
        this.serverIps = serverIps;
        command = "destroyRm";
    }

    @Override
    public String getBody() {
        JSONStringer js = new JSONStringer();
        try {
            js.object();
            {
                // Refreshed from AuthManager on every call, before the common fields are written.
                token = AuthManager.getInstance().getToken();
                writeCommonParams(js, RtcScene.getSceneName());

                if (AuthManager.getInstance().isUserAuthEnabled()) {
                    js.key("ticket").value(AuthManager.getInstance().getTicket());
                }

                js.key("param");
                js.object();
                {
                    // A null array leaves out the rtcServerIps key rather than sending an empty
                    // array.
                    if (serverIps != null) {
                        js.key("rtcServerIps");
                        js.array();
                        for (String ip : serverIps) {
                            js.value(ip);
                        }
                        js.endArray();
                    }
                    js.key("rtcV").value(2);
                }
                js.endObject();
            }
            js.endObject();
            return js.toString();
        } catch (JSONException e) {
            ALog.e("RequestCommand", "JSONException ", e);
        }
        return "";
    }
}
