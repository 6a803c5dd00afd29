/*
 * Builds the PULL_START JSON payload: decoder modes, start time and stream path, plus network
 * operator, device model and the shared ReportEvent fields. The caller fills the fields, then
 * build replaces the inherited json object and returns this.
 */
package com.alberio.wsrtcsdk.utils.eventlog;

import com.alberio.wsrtcsdk.utils.VersionFlags;

import org.json.JSONException;
import org.json.JSONObject;

public class PullStartEvent extends ReportEvent {

    public String micTime;
    public String micUrl;
    public String adecMode;
    public String vdecMode;

    @Override
    protected String eventName() {
        return "PULL_START";
    }

    @Override
    public ReportEvent build() {
        json = new JSONObject();
        try {
            json.put("evt_tm", eventTime());
            json.put("evt_seq", eventSeq.get());
            json.put("evt_name", eventName());
            json.put("mic_tm", micTime);
            json.put("trace_id", traceId());

            // room_id is added only when the build is not the isScRtcBuild variant.
            if (!VersionFlags.isScRtcBuild) {
                json.put("room_id", roomId);
            }
            json.put("mic_url", micUrl);
            json.put("net_info", netInfo());
            // Of the events here, only this one and PUSH_START report the network operator.
            json.put("net_oprt", netOprt());
            // EventLogWrapper sets both decoder modes to "HW" or "SW" from the same hardwareCodec
            // flag.
            json.put("adec_mode", adecMode);
            json.put("vdec_mode", vdecMode);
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
