/*
 * Builds the body of the "auth" request that AuthManager.authenticate posts to the room auth
 * endpoint. Unlike the other commands it never asks AuthManager for a token, so building it cannot
 * start another authentication. Instead it computes its own token as a SHA-1 of appId, userId and
 * appKey, and it also sends appId and appKey inside the param object.
 */
package com.alberio.wsrtcsdk.auth;

import com.alberio.wsrtcsdk.config.RequestCommand;
import com.alberio.wsrtcsdk.config.SdkConfig;
import com.alberio.wsrtcsdk.room.command.RtcScene;
import com.alberio.wsrtcsdk.utils.ALog;
import com.alberio.wsrtcsdk.utils.SecurityUtils;

import org.json.JSONException;
import org.json.JSONStringer;

public class AuthCommand extends RequestCommand {
    public AuthCommand(String userId) {
        this.userId = userId;
        this.command = "auth";
    }
    @Override
    public String getBody() {
        JSONStringer js = new JSONStringer();
        try {
            js.object();
            // The token must be set before writeCommonParams, because that method writes the token
            // field into the body.
            token = SecurityUtils.sha1(SdkConfig.appId + userId + SdkConfig.appKey);
            writeCommonParams(js, RtcScene.getSceneName());
            js.key("param");
            /*param*/
            js.object();
            js.key("sdk").value("");
            js.key("version").value(1);
            js.key("type").value("android");
            js.key("appid").value(SdkConfig.appId);
            js.key("appkey").value(SdkConfig.appKey);
            js.key("").value(String.valueOf(System.currentTimeMillis()));
            js.key("").value(1);
            js.endObject();
            js.endObject();
            return js.toString();
        } catch (JSONException e) {
            ALog.e("AuthRequestCommand", "JSONException ", e);
        }

        return "";
    }
}
