/*
 * Builds the MIC_EXIT JSON payload, which EventLogWrapper sends for its pull_stop event. Besides
 * the shared ReportEvent fields it carries only media type and stream path. build replaces the
 * inherited json object and returns this.
 */
package com.alberio.wsrtcsdk.utils.eventlog;

import com.alberio.wsrtcsdk.utils.VersionFlags;

import org.json.JSONException;
import org.json.JSONObject;

public class MicExitEvent extends ReportEvent {

    public String micType;
    public String micUrl;

    @Override
    protected String eventName() {
        return "MIC_EXIT";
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

            // room_id is added only when VersionFlags.isScRtcBuild is false.
            if (!VersionFlags.isScRtcBuild) {
                json.put("room_id", roomId);
            }
            json.put("mic_url", micUrl);
            json.put("net_info", netInfo());
            json.put("sys_info", sysInfo);
            json.put("sdk_type", sdkType);
            json.put("sdk_info", sdkInfo);
        } catch (JSONException e) {
            // The exception is printed and this is still returned with whatever fields json
            // already holds.
            e.printStackTrace();
        }
        return this;
    }

}
