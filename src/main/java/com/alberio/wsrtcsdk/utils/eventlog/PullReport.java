/*
 * Collects receive-side averages and totals for one pull session and turns them into the
 * RGL_PULL_REPORT JSON that ReportEvent.getBody sends. Callers set the public fields and then call
 * build, which takes a snapshot of them together with the shared sequence number, room id and
 * device data. send then hands the event to QosReporter.
 */
package com.alberio.wsrtcsdk.utils.eventlog;

import org.json.JSONException;
import org.json.JSONObject;

import com.alberio.wsrtcsdk.utils.VersionFlags;

public class PullReport extends ReportEvent {

    public double avgTransFps;
    public double avgDecFps;
    public double avgVlr;
    public double avgAlr;
    public double avgVbr;
    public double avgAbr;

    public long ttlVsp;
    public long ttlAsp;
    public String micUrl;
    public String micType;
    public String transInfo;


    public PullReport() {
        // A regType other than 0 selects the webrtc-reg header in getBody.
        regType = 1;
    }

    @Override
    protected String eventName() {
        return  "RGL_PULL_REPORT";
    }

    @Override
    public ReportEvent build() {
        // A new object is made on each call, so build can run again after the fields change and
        // only the latest values are sent.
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

            // With org.json a null value removes the key, so an unset micUrl, micType or transInfo
            // is left out of the report rather than sent as null.
            json.put("mic_url", micUrl);
            json.put("net_info", netInfo());
            json.put("net_oprt", netOprt());
            json.put("sys_info", sysInfo);
            json.put("dev_info", deviceModel);

            // Averages are sent as strings: 29.97 with scale 3 becomes "29.970", and loss rates
            // use two decimals.
            json.put("avg_trans_fps", ReportUtils.formatDecimal(avgTransFps, 3));
            json.put("avg_dec_fps", ReportUtils.formatDecimal(avgDecFps, 3));
            json.put("avg_vlr", ReportUtils.formatDecimal(avgVlr, 2));
            json.put("avg_alr", ReportUtils.formatDecimal(avgAlr, 2));
            json.put("avg_vbr", ReportUtils.formatDecimal(avgVbr, 3));
            json.put("avg_abr", ReportUtils.formatDecimal(avgAbr, 3));
            json.put("ttl_vsp", String.valueOf(ttlVsp));
            json.put("ttl_asp", String.valueOf(ttlAsp));
            // The jitter fields are always sent as fixed zero values.
            json.put("ttl_jit_count", "0");
            json.put("ttl_jit_sec", "0.000");

            json.put("sdk_type", sdkType);
            json.put("trans_info", transInfo);
            json.put("sdk_info", sdkInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }
}
