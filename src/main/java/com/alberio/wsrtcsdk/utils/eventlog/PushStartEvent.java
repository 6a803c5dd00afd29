/*
 * Builds the PUSH_START JSON payload from capture settings such as resolution, bitrate, frame
 * rate, encoder modes and camera facing, plus network operator, device model and the shared
 * ReportEvent fields. The caller fills the fields, then build replaces the inherited json object
 * and returns this.
 */
package com.alberio.wsrtcsdk.utils.eventlog;

import com.alberio.wsrtcsdk.utils.VersionFlags;

import org.json.JSONException;
import org.json.JSONObject;

public class PushStartEvent extends ReportEvent {

    public String micTime;
    public String micType;
    public String micUrl;
    /**
     * Width and height joined by an underscore, such as "1280_720".
     */
    public String upRes;
    /**
     * Holds the config's peer bitrate; the JSON gets the value ReportUtils.formatDecimal returns
     * for it with the argument 3.
     */
    public double upVbr;
    public int upFps;
    public String aencMode;
    public String vencMode;
    public String cameraInfo;

    @Override
    protected String eventName() {
        return "PUSH_START";
    }

    @Override
    public ReportEvent build() {
        json = new JSONObject();
        try {
            json.put("evt_tm", eventTime());
            json.put("evt_seq", eventSeq.get());
            json.put("evt_name", eventName());
            json.put("mic_tm", micTime);
            json.put("mic_type", micType);
            json.put("trace_id", traceId());

            // room_id is written only outside the isScRtcBuild variant.
            if (!VersionFlags.isScRtcBuild) {
                json.put("room_id", roomId);
            }
            json.put("mic_url", micUrl);
            json.put("up_res", upRes);
            json.put("up_vbr", ReportUtils.formatDecimal(upVbr, 3));
            json.put("up_fps", upFps);
            json.put("aenc_mode", aencMode);
            json.put("venc_mode", vencMode);
            // EventLogWrapper sets "REAR" for camera facing 0 and "FRONT" for any other value.
            json.put("camera_info", cameraInfo);
            json.put("net_info", netInfo());
            json.put("net_oprt", netOprt());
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
