package com.alberio.wsrtcsdk.sdk.common;

/**
 * Default stream settings, read directly from its public fields. toString leaves out
 * audioChannels, customAudioCapture, enableAutoTcp and iceConnTimeout.
 */
public class WSStreamConfig {
    private static final String TAG = "WSStreamConfig";
    public boolean enableVideo = true;//是否允许视频采集和传送
    public WSRTCConstants.VideoResolution videoResolution = WSRTCConstants.VideoResolution.VIDEO_RESOLUTION_360P;//视频分辨率
    public int fps = 15;//本地采集图像和本地外部渲染的目标帧率
    public int maxVideoBitrate = 1000;//建议的最大发送码率，单位为 kbps
    /**
     * Nothing here checks the ordering, so 500 < 1000 holds only while the defaults are kept.
     */
    public int minVideoBitrate = 500;//最小码率，必须比 maxVideoBitrate 小
    public int videoEncodeMode = 0;//视频采集图像编码模式，默认 0， 硬编码，1， 为软编码
    public int videoDecodeMode = 1;//远端视频播放解码模式，默认 1 软解码，0硬解
    public boolean enableTexture = true; //是否支持 texture 直出，默认是, 只有 textureview模式支持
    public boolean enableAudio = true; //是否允许音频采集与传送
    public int audioSampleRate = 48000; //音频采样频率，48000Hz
    public int audioChannels = 1; //声道数，1 单声道
    public boolean customAudioCapture = false;//是否用户自定义音频采集
    public int audioBitrate = 64; //音频比特率 64 kbps
    public boolean enableAac = false; //是否支持 aac ，默认 false
    public boolean enableAudioProcess = true; //是否允许音频处理数字增益、回音消除、噪音抑制等一系列算法
    public int cameraId = 1;//启动时候是前置还是后置摄像头，1 前置, 0 后置, 默认为 1
    /**
     * 0 by default.
     */
    public int sei;//视频 sei 透明传输，默认不开启
    public boolean enableAutoTcp = true;//是否允许 udp 到 tcp 自动切换，默认为开启状态
    /**
     * No unit is stated here.
     */
    public long iceConnTimeout = 5000;

    @Override
    public String toString() {
        return "WSStreamConfig{" +
                "enableVideo=" + enableVideo +
                ", videoResolution=" + videoResolution +
                ", fps=" + fps +
                ", maxVideoBitrate=" + maxVideoBitrate +
                ", minVideoBitrate=" + minVideoBitrate +
                ", videoEncodeMode=" + videoEncodeMode +
                ", videoDecodeMode=" + videoDecodeMode +
                ", enableTexture=" + enableTexture +
                ", enableAudio=" + enableAudio +
                ", audioSampleRate=" + audioSampleRate +
                ", audioBitrate=" + audioBitrate +
                ", enableAac=" + enableAac +
                ", enableAudioProcess=" + enableAudioProcess +
                ", cameraId=" + cameraId +
                ", sei=" + sei +
                '}';
    }
}
