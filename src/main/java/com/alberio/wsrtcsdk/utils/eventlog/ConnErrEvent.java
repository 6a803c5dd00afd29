/*
 * Builds the JSON payload for a connection-failure report from its own connection and error fields
 * plus the shared values inherited from ReportEvent. The caller sets the public fields, then build
 * replaces the inherited json object and returns this. The caller can then pass the object on, as
 * EventLogWrapper does with ReportUtils.send.
 */
package com.alberio.wsrtcsdk.utils.eventlog;

import com.alberio.wsrtcsdk.utils.VersionFlags;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnErrEvent extends ReportEvent {

    public String micType;
    public String micUrl;
    public String connType;
    public String errType;
    public String errInfo;

    @Override
    protected String eventName() {
        return "CONN_ERR";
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
            json.put("conn_type", connType);
            json.put("net_info", netInfo());
            json.put("sys_info", sysInfo);
            json.put("sdk_type", sdkType);
            json.put("sdk_info", sdkInfo);
            json.put("err_type", errType);
            json.put("err_info", errInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

}
