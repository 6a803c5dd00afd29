/*
 * Builds the RGL_PUSH_REPORT event for the sending side. In place of the pull report's decode and
 * jitter fields it carries the encode frame rate, a received-video average and the target encoder
 * bitrate. As with the other reports, the fields are set first and build must run before send,
 * because getBody reads the JSON built here.
 */
package com.alberio.wsrtcsdk.utils.eventlog;

import org.json.JSONException;
import org.json.JSONObject;

import com.alberio.wsrtcsdk.utils.VersionFlags;

public class PushReport extends ReportEvent {

    public double avgTransFps;
    public double avgEncFps;
    public double avgVlr;
    public double avgAlr;
    public double avgVbr;
    public double avgAbr;

    public long ttlVsp;
    public long ttlAsp;
    public long tarEncBr;
    public double avgRvbr;
    public String micUrl;
    public String micType;
    public String transInfo;



    public PushReport() {
        // A nonzero regType makes getBody emit the webrtc-reg header.
        regType = 1;
    }

    @Override
    protected String eventName() {
        return  "RGL_PUSH_REPORT";
    }

    @Override
    public ReportEvent build() {
        // The JSON is rebuilt on every call, so the body reflects the field values at the last
        // build.
        json = new JSONObject();
        try {
            json.put("evt_tm", eventTime());
            json.put("evt_seq", eventSeq.get());
            json.put("evt_name", eventName());
            json.put("mic_type", micType);
            json.put("trace_id", traceId());
            if (!VersionFlags.isScRtcBuild) {
                json.put("room_id", roomId);
            }
            json.put("mic_url", micUrl);
            json.put("net_info", netInfo());
            json.put("net_oprt", netOprt());
            json.put("sys_info", sysInfo);
            json.put("dev_info", deviceModel);
            json.put("avg_trans_fps", ReportUtils.formatDecimal(avgTransFps, 3));
            json.put("avg_enc_fps", ReportUtils.formatDecimal(avgEncFps, 3));
            json.put("avg_vlr", ReportUtils.formatDecimal(avgVlr, 2));
            json.put("avg_alr", ReportUtils.formatDecimal(avgAlr, 2));
            json.put("avg_vbr", ReportUtils.formatDecimal(avgVbr, 3));
            json.put("avg_abr", ReportUtils.formatDecimal(avgAbr, 3));
            json.put("avg_rvbr", ReportUtils.formatDecimal(avgRvbr, 3));
            json.put("ttl_vsp", String.valueOf(ttlVsp));
            json.put("ttl_asp", String.valueOf(ttlAsp));
            // The long target bitrate is widened to double, so 800 is sent as "800.000".
            json.put("tar_enc_br", ReportUtils.formatDecimal(tarEncBr, 3));
            json.put("sdk_type", sdkType);
            json.put("trans_info", transInfo);
            json.put("sdk_info", sdkInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

}
