/*
 * Builds the msgAnswer acknowledgement that the room WebSocket sends for each non-pong message it
 * receives. It echoes that message's msgSeq along with the app, user, scene and host. No token or
 * room id is included, and an empty string is returned if the stringer throws.
 */
package com.alberio.wsrtcsdk.room.command;

import com.alberio.wsrtcsdk.config.SdkConfig;
import com.alberio.wsrtcsdk.utils.ALog;
import com.alberio.wsrtcsdk.utils.network.AbstractWorker;

import org.json.JSONException;
import org.json.JSONStringer;

public class MsgAnswerRequest extends AbstractWorker {
    protected String userId;
    private int msgSeq;

    public MsgAnswerRequest(String userId, int msgSeq) {
        this.userId = userId;
        this.msgSeq = msgSeq;
    }

    @Override
    public String getBody() {
        JSONStringer js = new JSONStringer();
        try {
            js.object();
            {
                js.key("command").value("msgAnswer");
                js.key("appId").value(SdkConfig.appId);
                js.key("userId").value(userId);
                js.key("scene").value(RtcScene.getSceneName());
                js.key("host").value(SdkConfig.host);
                js.key("msgSeq").value(msgSeq);
            }
            js.endObject();
            return js.toString();
        } catch (JSONException e) {
            ALog.e("ContentValues", "JSONException ", e);
        }
        return "";
    }
}
