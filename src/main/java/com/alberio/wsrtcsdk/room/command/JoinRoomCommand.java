/*
 * Builds the userInRm request that joins a room. The constructor stores the room, user, push and
 * pull URLs, ext and server IPs, and derives the peers array from the push URL once. getBody then
 * writes the common header with the scene from RtcScene, adds the ticket when user auth is on, and
 * nests these values in a param object. On JSONException it logs and returns an empty string.
 */
package com.alberio.wsrtcsdk.room.command;

import com.alberio.wsrtcsdk.auth.AuthManager;
import com.alberio.wsrtcsdk.config.RequestCommand;
import com.alberio.wsrtcsdk.config.SdkConfig;
import com.alberio.wsrtcsdk.mix.MixPeers;
import com.alberio.wsrtcsdk.utils.ALog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONStringer;

public class JoinRoomCommand extends RequestCommand {
    private String joinRoomId;
    private String pushUrl;
    private String pullUrl;
    private String ext;
    private String[] serverIps;
    private JSONArray peers;

    public JoinRoomCommand(String roomId, String userId, String pushUrl, String pullUrl, String ext, String[] serverIps) {
        this.userId = userId;
        this.userRole = 1;

        this.pushUrl = pushUrl;
        this.pullUrl = pullUrl;
        // The inherited roomId and the param field joinRoomId are given the same room id.
        this.joinRoomId = this.roomId = roomId;
        this.ext = ext;

        this.serverIps = serverIps;

        command = "userInRm";

        // Peers are computed here but are sent only if SdkConfig.rtcCflCtrEnabled is true when
        // getBody runs, because the flag is read at build time.
        peers = MixPeers.peersFromUrl(pushUrl);
    }

    @Override
    public String getBody() {
        JSONStringer stringer = new JSONStringer();
        try {
            stringer.object();
            // The token is read on every getBody call, before writeCommonParams, so a body built
            // later uses the current token rather than the one from construction time.
            token = AuthManager.getInstance().getToken();
            writeCommonParams(stringer, RtcScene.getSceneName());
            if (AuthManager.getInstance().isUserAuthEnabled()) {
                stringer.key("ticket").value(AuthManager.getInstance().getTicket());
            }
            stringer.key("param");

            stringer.object();

            stringer.key("joinRoomId").value(joinRoomId);

            stringer.key("pushUrl").value(pushUrl);
            stringer.key("pullUrl").value(pullUrl);
            stringer.key("ext").value(ext);

            // A null array leaves out rtcServerIps entirely, while an empty array is written as
            // [].
            if (serverIps != null) {
                stringer.key("rtcServerIps");
                stringer.array();
                for (String ip : serverIps) {
                    stringer.value(ip);
                }
                stringer.endArray();
            }
            stringer.key("rtcV").value(2);
            if (SdkConfig.rtcCflCtrEnabled) {
                stringer.key("rtcCflCtr").value(1);
                stringer.key("peers").value(peers);
            } else {
                stringer.key("rtcCflCtr").value(0);
            }

            stringer.endObject();

            stringer.endObject();
            return stringer.toString();
        } catch (JSONException e) {
            ALog.e("RequestCommand", "JSONException ", e);
        }
        return "";
    }
}
