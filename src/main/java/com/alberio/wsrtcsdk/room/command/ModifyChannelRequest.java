/*
 * Builds the JSON body of the chOptModify command. It holds the common fields, a ticket when user
 * auth is enabled, and a param object with optional server IPs, rtcV 2, peers and mix_config. An
 * empty string is returned if the stringer throws.
 */
package com.alberio.wsrtcsdk.room.command;

import com.alberio.wsrtcsdk.auth.AuthManager;
import com.alberio.wsrtcsdk.config.RequestCommand;
import com.alberio.wsrtcsdk.utils.ALog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class ModifyChannelRequest extends RequestCommand {
    private String serverIps[];
    private JSONArray peers;
    private JSONObject mixConfig;

    public ModifyChannelRequest(String roomId, String userId, String[] serverIps, JSONArray peers, JSONObject mixConfig) {
        this.userId = userId;
        this.roomId = roomId;
        this.serverIps = serverIps;
        this.peers = peers;
        this.mixConfig = mixConfig;
        userRole = 0;
        command = "chOptModify";
    }

    @Override
    public String getBody() {
        JSONStringer js = new JSONStringer();
        try {
            js.object();
            {
                // The token is refreshed from AuthManager on every call.
                token = AuthManager.getInstance().getToken();
                // Unlike the room create and destroy bodies, the common fields are written for the
                // default channel rather than the scene name.
                writeCommonParams(js, RtcScene.getDefaultChannel());

                if (AuthManager.getInstance().isUserAuthEnabled()) {
                    js.key("ticket").value(AuthManager.getInstance().getTicket());
                }

                js.key("param");
                js.object();
                {
                    if (serverIps != null) {
                        js.key("rtcServerIps");
                        js.array();
                        for (String ip : serverIps) {
                            js.value(ip);
                        }
                        js.endArray();
                    }
                    js.key("rtcV").value(2);

                    // peers and mix_config are always written here, without checking
                    // SdkConfig.rtcCflCtrEnabled.
                    js.key("peers").value(peers);
                    js.key("mix_config").value(mixConfig);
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
