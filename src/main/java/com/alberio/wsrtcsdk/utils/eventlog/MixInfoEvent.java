/*
 * Builds the MIX_INFO JSON payload from a peers string and a start time instead of a stream path,
 * plus device model and the shared ReportEvent fields. build replaces the inherited json object
 * and returns this.
 */
package com.alberio.wsrtcsdk.utils.eventlog;

import com.alberio.wsrtcsdk.utils.VersionFlags;

import org.json.JSONException;
import org.json.JSONObject;

public class MixInfoEvent extends ReportEvent {

    public String micTime;
    public String peers;

    @Override
    protected String eventName() {
        return "MIX_INFO";
    }

    @Override
    public ReportEvent build() {
        json = new JSONObject();
        try {
            json.put("evt_tm", eventTime());
            json.put("evt_seq", eventSeq.get());
            json.put("evt_name", eventName());
            // mic_tm holds the wrapper's 17-digit formatted timestamp, separate from evt_tm, which
            // comes from eventTime.
            json.put("mic_tm", micTime);
            json.put("trace_id", traceId());

            // room_id is written only outside the isScRtcBuild variant.
            if (!VersionFlags.isScRtcBuild) {
                json.put("room_id", roomId);
            }
            json.put("peers", peers);
            json.put("net_info", netInfo());
            json.put("sys_info", sysInfo);
            json.put("dev_info", deviceModel);
            json.put("sdk_type", sdkType);
            json.put("sdk_info", sdkInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

}
