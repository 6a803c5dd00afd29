/*
 * Builds the PUSH_STOP event, which carries only identity and environment fields and no
 * statistics. It is filled by setting micType and micUrl and then calling build before send.
 */
package com.alberio.wsrtcsdk.utils.eventlog;

import org.json.JSONException;
import org.json.JSONObject;

import com.alberio.wsrtcsdk.utils.VersionFlags;

/**
 * Session-end event. It keeps the default regType, so getBody emits the plain webrtc header rather
 * than webrtc-reg.
 */
public class PushStopReport extends ReportEvent {

    public String micType;
    public String micUrl;

    @Override
    protected String eventName() {
        return  "PUSH_STOP";
    }

    @Override
    public ReportEvent build() {
        json = new JSONObject();
        try {
            json.put("evt_tm", eventTime());
            json.put("evt_seq", eventSeq.get());
            json.put("evt_name", eventName());
            json.put("mic_type", micType);
            json.put("trace_id", traceId());
            // Sc builds leave room_id out entirely instead of sending a placeholder.
            if (!VersionFlags.isScRtcBuild) {
                json.put("room_id", roomId);
            }
            // A null micUrl or micType drops its key from the JSON.
            json.put("mic_url", micUrl);
            json.put("net_info", netInfo());
            json.put("sys_info", sysInfo);
            json.put("sdk_type", sdkType);
            json.put("sdk_info", sdkInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

}
