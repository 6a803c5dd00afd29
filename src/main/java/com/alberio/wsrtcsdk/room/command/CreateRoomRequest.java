/*
 * Builds the JSON body of the createRm command. It writes the common fields for the current scene
 * and adds a ticket when user auth is enabled. It then writes a param object with the push and
 * pull URLs, optional server IPs and fixed rtcV and lifeType values. An empty string is returned
 * if the stringer throws.
 */
package com.alberio.wsrtcsdk.room.command;

import com.alberio.wsrtcsdk.auth.AuthManager;
import com.alberio.wsrtcsdk.config.RequestCommand;
import com.alberio.wsrtcsdk.config.SdkConfig;
import com.alberio.wsrtcsdk.utils.ALog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class CreateRoomRequest extends RequestCommand {
    private String pushUrl;
    private String pullUrl;
    private String serverIps[];
    private JSONArray peers;
    private JSONObject mixConfig;

    public CreateRoomRequest(String roomId, String userId, String pushUrl, String pullUrl, String[] serverIps, JSONArray peers, JSONObject mixConfig) {
        this.userId = userId;
        this.roomId = roomId;
        this.pushUrl = pushUrl;
        this.pullUrl = pullUrl;
        this.serverIps = serverIps;
        this.peers = peers;
        this.mixConfig = mixConfig;
        userRole = 0;
        command = "createRm";
    }

    @Override
    public String getBody() {
        JSONStringer js = new JSONStringer();
        try {
            js.object();
            {
                // The token is read from AuthManager on each getBody call, before the common
                // fields are written.
                token = AuthManager.getInstance().getToken();
                writeCommonParams(js, RtcScene.getSceneName());
                if (AuthManager.getInstance().isUserAuthEnabled()) {
                    js.key("ticket").value(AuthManager.getInstance().getTicket());
                }

                js.key("param");
                js.object();
                {
                    js.key("pushUrl").value(pushUrl);
                    js.key("pullUrl").value(pullUrl);
                    // A null array leaves out rtcServerIps entirely instead of writing an empty
                    // list.
                    if (serverIps != null) {
                        js.key("rtcServerIps");
                        js.array();
                        for (String ip : serverIps) {
                            js.value(ip);
                        }
                        js.endArray();
                    }
                    js.key("rtcV").value(2);
                    js.key("lifeType").value(1);
                    // peers and mix_config are sent only when SdkConfig.rtcCflCtrEnabled is set.
                    // Otherwise rtcCflCtr is 0 and the values passed to the constructor are
                    // ignored.
                    if (SdkConfig.rtcCflCtrEnabled) {
                        js.key("rtcCflCtr").value(1);
                        js.key("peers").value(peers);
                        js.key("mix_config").value(mixConfig);
                    } else {
                        js.key("rtcCflCtr").value(0);
                    }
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
