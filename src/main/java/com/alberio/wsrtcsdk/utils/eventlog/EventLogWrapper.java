/*
 * Gathers the details of one report and, when logEvent is called, copies them into the ReportEvent
 * subclass matching the event name, then passes it to ReportUtils.send. The event name is fixed by
 * the constructor. The setters must run before logEvent, because each case copies the field values
 * at that moment. The setters for connection info, peers, function name and parameters, and error
 * info ignore null or empty input, so an earlier value survives.
 */
package com.alberio.wsrtcsdk.utils.eventlog;

import android.text.TextUtils;

import com.alberio.wsrtcsdk.client.ClientConfig;
import com.alberio.wsrtcsdk.utils.ALog;

import java.text.SimpleDateFormat;
import java.util.Date;

public class EventLogWrapper {

    /**
     * Selects the case in logEvent: a name matching no case sends nothing, and a null name makes
     * the switch throw NullPointerException.
     */
    private String eventName;

    private String timestamp;
    private String streamPath;
    // mix_info
    private String peers;

    private ClientConfig streamConfig;
    private String mediaType;

    /**
     * Each event object lives only inside logEvent; it is created, filled, sent and set back to
     * null within one case.
     */
    private PushStartEvent pushStartEvent;
    private PushStopReport pushStopEvent;
    private PullStartEvent pullStartEvent;
    private MicExitEvent pullStopEvent;
    private MixInfoEvent mixInfoEvent;
    private ConnSuccEvent connSuccEvent;
    private ConnErrEvent connErrEvent;
    private FuncProcEvent funcProcEvent;
    private FuncErrEvent funcErrEvent;

    // conn_succ/err
    private String errorType;
    private String connInfo;

    // func_proc
    private String funcPara;

    private String funcName;
    private String errorInfo;

    private SimpleDateFormat dateFormat;

    /**
     * If config is null, streamConfig stays null and every case except mix_info fails when it
     * reads the config; mix_info uses only timestamp and peers.
     */
    public EventLogWrapper(String eventName, ClientConfig config) {
        this.eventName = eventName;
        if (config != null) {
            streamConfig = config;
        }
    }

    /**
     * Video on with audio-call off gives "video", video off with audio-call on gives "audio", and
     * both on or both off give "av"; the result is also kept in mediaType.
     */
    private String resolveMediaType() {
        mediaType = "av";
        if (streamConfig.videoEnabled && !streamConfig.audioCallEnabled) {
            mediaType = "video";
        }
        if (!streamConfig.videoEnabled && streamConfig.audioCallEnabled) {
            mediaType = "audio";
        }
        return mediaType;
    }

    public void logEvent() {
        switch (eventName) {
            // push_start also reports capture size, bitrate, frame rate, encoder modes and camera
            // facing, all read from the config.
            case "push_start":
                ALog.d("EventLogWrapper", "PUSH_START");
                pushStartEvent = new PushStartEvent();
                pushStartEvent.micTime = timestamp;
                pushStartEvent.micType = resolveMediaType();
                pushStartEvent.micUrl = streamPath;
                // Width and height are joined by an underscore, so 1280 and 720 give "1280_720".
                pushStartEvent.upRes = streamConfig.captureWidth + "_" + streamConfig.captureHeight;
                pushStartEvent.upVbr = streamConfig.peerBitrate;
                pushStartEvent.upFps = !TextUtils.isEmpty(String.valueOf(streamConfig.captureFps)) ? streamConfig.captureFps : -1;
                // aenc_mode
                if (streamConfig.hardwareCodec) {
                    pushStartEvent.aencMode = "HW";
                } else {
                    pushStartEvent.aencMode = "SW";
                }
                // venc_mode
                if (streamConfig.hardwareCodec) {
                    pushStartEvent.vencMode = "HW";
                } else {
                    pushStartEvent.vencMode = "SW";
                }
                // cameraFacing 0 is reported as "REAR"; any other value as "FRONT".
                pushStartEvent.cameraInfo = streamConfig.cameraFacing == 0 ? "REAR" : "FRONT";
                ReportUtils.send(pushStartEvent);
                pushStartEvent = null;
                break;
            case "push_stop":
                ALog.d("EventLogWrapper", "PUSH_STOP");
                pushStopEvent = new PushStopReport();
                pushStopEvent.micType = resolveMediaType();
                pushStopEvent.micUrl = streamPath;
                ReportUtils.send(pushStopEvent);
                pushStopEvent = null;
                break;
            // pull_start carries no media type; both decoder modes follow hardwareCodec.
            case "pull_start":
                ALog.d("EventLogWrapper", "PULL_START");
                pullStartEvent = new PullStartEvent();
                pullStartEvent.micTime = timestamp;
                pullStartEvent.micUrl = streamPath;

                if (streamConfig.hardwareCodec) {
                    pullStartEvent.adecMode = "HW";
                } else {
                    pullStartEvent.adecMode = "SW";
                }
                if (streamConfig.hardwareCodec) {
                    pullStartEvent.vdecMode = "HW";
                } else {
                    pullStartEvent.vdecMode = "SW";
                }
                ReportUtils.send(pullStartEvent);
                pullStartEvent = null;
                break;
            case "pull_stop":
                ALog.d("EventLogWrapper", "PULL_STOP");
                pullStopEvent = new MicExitEvent();
                pullStopEvent.micType = resolveMediaType();
                pullStopEvent.micUrl = streamPath;
                ReportUtils.send(pullStopEvent);
                pullStopEvent = null;
                break;
            // connInfo and errorType are null here unless their setters ran earlier.
            case "conn_succ":
                ALog.d("EventLogWrapper", "CONN_SUCC");
                connSuccEvent = new ConnSuccEvent();
                connSuccEvent.micType = resolveMediaType();
                connSuccEvent.micUrl = streamPath;
                connSuccEvent.connType = connInfo;
                connSuccEvent.errType = errorType;
                ReportUtils.send(connSuccEvent);
                connSuccEvent = null;
                break;
            case "conn_err":
                ALog.d("EventLogWrapper", "CONN_ERR");
                connErrEvent = new ConnErrEvent();
                connErrEvent.micType = resolveMediaType();
                connErrEvent.micUrl = streamPath;
                connErrEvent.connType = connInfo;
                connErrEvent.errType = errorType;
                connErrEvent.errInfo = errorInfo;
                ReportUtils.send(connErrEvent);
                connErrEvent = null;
                break;
            case "func_proc":
                ALog.d("EventLogWrapper", "FUNC_PROC");
                funcProcEvent = new FuncProcEvent();
                funcProcEvent.micUrl = streamPath;
                funcProcEvent.micType = resolveMediaType();
                funcProcEvent.funcName = funcName;
                funcProcEvent.funcPara = funcPara;
                ReportUtils.send(funcProcEvent);
                funcProcEvent = null;
                break;
            // The constructor name "fun_err" selects this case, while the report itself is named
            // FUNC_ERR.
            case "fun_err":
                ALog.d("EventLogWrapper", "FUNC_ERR");
                funcErrEvent = new FuncErrEvent();
                funcErrEvent.micType = resolveMediaType();
                funcErrEvent.micUrl = streamPath;
                funcErrEvent.funcName = funcName;
                funcErrEvent.errInfo = errorInfo;
                ReportUtils.send(funcErrEvent);
                funcErrEvent = null;
                break;
            // Only timestamp and peers are used, so this case does not need a config.
            case "mix_info":
                ALog.d("EventLogWrapper", "MIX_INFO");
                mixInfoEvent = new MixInfoEvent();
                mixInfoEvent.micTime = timestamp;
                mixInfoEvent.peers = peers;
                ReportUtils.send(mixInfoEvent);
                mixInfoEvent = null;
                break;
        }
    }

    /**
     * Codes other than 2106, 2107 and 2108 all become "UNKNOWN".
     */
    public void setErrorType(int error) {
        switch (error) {
            case 2106:
                errorType = "TIMEOUT";
                break;
            case 2107:
                errorType = "INEXIST";
                break;
            case 2108:
                errorType = "REFUSED";
                break;
            default:
                errorType = "UNKNOWN";
        }
    }

    public void setStreamPath(String path) {
        if (!TextUtils.isEmpty(path) && path.startsWith("wsrtc://")) {
            String[] value = path.substring("wsrtc://".length()).split("/");
            if (value.length >= 4) {
                path = value[0] + "/" + value[1] + "_" + value[2] + "/" + value[3];
            } else {
                path = "";
            }
        } else {
            path = "";
        }
        streamPath = path;
    }

    /**
     * The formatter is created once per wrapper and gives 17 digits, from the year down to
     * milliseconds, in the default time zone.
     */
    public void setTimestamp(Date date) {
        if (dateFormat == null) {
            dateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        }
        timestamp = dateFormat.format(date);
    }

    /**
     * This setter and the ones after it never clear a value, because null or empty input is
     * ignored.
     */
    public void setConnInfo(String connInfo) {
        if (!TextUtils.isEmpty(connInfo)) {
            this.connInfo = connInfo;
        }
    }

    public void setPeers(String peers) {
        if (!TextUtils.isEmpty(peers)) {
            this.peers = peers;
        }
    }

    public void setFuncPara(String funcPara) {
        if (!TextUtils.isEmpty(funcPara)) {
            this.funcPara = funcPara;
        }
    }

    public void setFuncName(String funcName) {
        if (!TextUtils.isEmpty(funcName)) {
            this.funcName = funcName;
        }
    }

    public void setErrorInfo(String errorInfo) {
        if (!TextUtils.isEmpty(errorInfo)) {
            this.errorInfo = errorInfo;
        }
    }
}
