/*
 * Builds the JSON body for a signal-server dispatch request. It combines this command's url, user
 * id and scene with the global SdkConfig values and the auth token current at build time. getBody
 * overrides the AbstractWorker hook and returns the serialized object, or an empty string if
 * building fails.
 */
package com.alberio.wsrtcsdk.dispatch;

import com.alberio.wsrtcsdk.auth.AuthManager;
import com.alberio.wsrtcsdk.config.SdkConfig;
import com.alberio.wsrtcsdk.utils.ALog;
import com.alberio.wsrtcsdk.utils.network.AbstractWorker;

import org.json.JSONException;
import org.json.JSONStringer;

/**
 * 信令服务器请求参数
 **/
public class SignalServerCommand extends AbstractWorker {
    private String url;
    private int scene;
    public String userId;

    public SignalServerCommand(String url, String userId, int scene) {
        this.url = url;
        this.userId = userId;
        this.scene = scene;
    }

    @Override
    public String getBody() {
        JSONStringer stringer = new JSONStringer();
        try {
            stringer.object();
            stringer.key("command").value("dispatch");
            stringer.key("appid").value(SdkConfig.appId);
            stringer.key("userid").value(userId);
            stringer.key("host").value(SdkConfig.host);
            // The token is fetched each time getBody runs, so a rebuilt body picks up a refreshed
            // token.
            stringer.key("token").value(AuthManager.getInstance().getToken());
            stringer.key("url").value(url);
            // Milliseconds since the epoch, read on every call, so two calls never yield identical
            // bodies unless they land in the same millisecond.
            stringer.key("timestamp").value(System.currentTimeMillis());
            // The "version" key carries SdkConfig.signalMode, not the SDK version; the literal under
            // "sdkVersion" is what names the build.
            stringer.key("version").value(SdkConfig.signalMode);
            stringer.key("sdkPlatform").value("android");
            stringer.key("sdkVersion").value("2.4.5.00");
            stringer.key("protocol").value(SdkConfig.signalProtocol);
            stringer.key("scene").value(scene);
            stringer.endObject();
            return stringer.toString();
        } catch (JSONException e) {
            ALog.e("SignalServerCommand", "JSONException ", e);
        }

        // Reached only after a JSONException, so the request goes out with an empty body rather
        // than a partial object.
        return "";
    }
}
