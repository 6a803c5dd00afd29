/*
 * Builds the JSON payload for a failed function call, pairing the function name and error text
 * with the shared fields from ReportEvent. The caller sets the fields, then build replaces the
 * inherited json object and returns this. EventLogWrapper fills it for its "fun_err" event.
 */
package com.alberio.wsrtcsdk.utils.eventlog;

import com.alberio.wsrtcsdk.utils.VersionFlags;

import org.json.JSONException;
import org.json.JSONObject;

public class FuncErrEvent extends ReportEvent {

    public String micType;
    public String micUrl;
    public String funcName;
    public String errInfo;

    @Override
    protected String eventName() {
        return "FUNC_ERR";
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

            // room_id is added only when the build is not the isScRtcBuild variant.
            if (!VersionFlags.isScRtcBuild) {
                json.put("room_id", roomId);
            }
            json.put("mic_url", micUrl);
            json.put("net_info", netInfo());
            json.put("sys_info", sysInfo);
            json.put("func_name", funcName);
            json.put("sdk_type", sdkType);
            json.put("sdk_info", sdkInfo);
            // JSONObject.put drops a null value, so an unset errInfo leaves err_info out of the
            // payload.
            json.put("err_info", errInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

}
