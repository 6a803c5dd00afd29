/*
 * Every field is public and has an initializer, so a new instance starts from these values and
 * callers overwrite only what differs. No setter exists, so nothing checks ranges, e.g. that
 * minVideoBitrate stays below maxVideoBitrate.
 */
package com.ixtavex.zhdj.wsrtc.object;

import com.alberio.wsrtcsdk.sdk.common.WSRTCConstants;

/**
 * Media settings of a meeting, copied into WSStreamConfig; the defaults are the SDK's.
 */
public class MediaInfo {
    public String rtmpUrl;
    public boolean enableTextureView = false;
    public boolean enforceTCPConnection = false;
    public int camera = 1;
    public int fps = 15;
    public WSRTCConstants.VideoResolution videoResolution = WSRTCConstants.VideoResolution.VIDEO_RESOLUTION_360P;
    public int maxVideoBitrate = 1000;
    public int minVideoBitrate = 500;
    public boolean enableAudio = true;
    public boolean enableVideo = true;
    public boolean enableAudioProcess = true;
    public int videoEncodeMode = 0;
    public int videoDecodeMode = 1;
    public boolean enableAac = false;
}
