/*
 * Encrypted body for the cascaded RTC dispatch request. Unlike RequestCommand it carries no token
 * or user fields. DispatchManager uses scope as a URL path segment and as the msg passed to
 * callbacks, and it decrypts the reply.
 */
package com.alberio.wsrtcsdk.dispatch;

import com.alberio.wsrtcsdk.config.SdkConfig;
import com.alberio.wsrtcsdk.utils.ALog;
import com.alberio.wsrtcsdk.utils.SecurityUtils;
import com.alberio.wsrtcsdk.utils.network.AbstractWorker;

import org.json.JSONException;
import org.json.JSONStringer;

public class RtcServerCommand extends AbstractWorker {
    protected String scope;
    protected int userType;
    protected String room;

    public RtcServerCommand(String room, int userType, String scope) {
        this.scope = scope;
        this.room = room;
        this.userType = userType;
    }

    @Override
    public String getBody() {
        JSONStringer js = new JSONStringer();
        try {
            js.object();
            js.key("command").value("cascadedDispatch");      // 命令，与URL中一致
            js.key("param");
            js.object();
            js.key("room").value(room);
            js.key("userType").value(userType);
            js.key("host").value(SdkConfig.host);
            js.endObject();
            js.endObject();

            // Only the finished JSON text is encrypted; on JSONException the empty fallback is
            // returned without encryption.
            return SecurityUtils.encrypt(js.toString());
        } catch (JSONException e) {
            ALog.e("RtcServerCommand", "JSONException ", e);
        }

        return "";
    }
}
