package com.alberio.wsrtcsdk.room.command;

import com.alberio.wsrtcsdk.auth.AuthManager;
import com.alberio.wsrtcsdk.config.RequestCommand;
import com.alberio.wsrtcsdk.config.SdkConfig;
import com.alberio.wsrtcsdk.dispatch.DispatchManager;
import com.alberio.wsrtcsdk.mix.MixPeers;
import com.alberio.wsrtcsdk.utils.ALog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONStringer;

/**
 * Builds the "quitRm" request body. The JSON is assembled in getBody(), which returns an empty
 * string if building fails.
 */
public class QuitRoomCommand extends RequestCommand {
    private String[] serverIps;
    private String quitRoomId;
    private JSONArray peers;

    public QuitRoomCommand() {
    }

    public QuitRoomCommand(String userId, String roomId, String[] serverIps) {
        this.userId = userId;
        this.userRole = 1;
        this.quitRoomId = this.roomId = roomId;

        this.serverIps = serverIps;

        // The area lookup uses only the first server IP. With a null or empty array, a null area
        // is passed to MixPeers.
        peers = MixPeers.buildSinglePeer(roomId, userId, serverIps != null && serverIps.length > 0 ? DispatchManager.getInstance().requestArea(serverIps[0], true) : null);
        command = "quitRm";
    }

    @Override
    public String getBody() {
        JSONStringer stringer = new JSONStringer();
        try {
            stringer.object();
            // The token is read again on every build, so a refreshed token is used without
            // rebuilding the command.
            token = AuthManager.getInstance().getToken();
            writeCommonParams(stringer, RtcScene.getSceneName());
            if (AuthManager.getInstance().isUserAuthEnabled()) {
                stringer.key("ticket").value(AuthManager.getInstance().getTicket());
            }
            stringer.key("param");

            stringer.object();

            stringer.key("quitRoomId").value(quitRoomId);

            if (serverIps != null) {
                stringer.key("rtcServerIps");
                stringer.array();
                for (String ip : serverIps) {
                    stringer.value(ip);
                }
                stringer.endArray();
            }
            // The fixed "rtcV" value of 2 is sent in both branches. Only "rtcCflCtr" and "peers"
            // depend on the rtcCflCtr flag.
            stringer.key("rtcV").value(2);
            if (SdkConfig.rtcCflCtrEnabled) {
                stringer.key("rtcCflCtr").value(1);
                // Peers are sent only when SdkConfig.rtcCflCtrEnabled is set, which matches the
                // "rtcCflCtr" value of 1.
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
        // Reached only after a JSONException, so callers get "" rather than partial JSON.
        return "";
    }
}
