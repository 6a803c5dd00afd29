/*
 * Shared constants for the SDK: error codes, selector codes for codec, audio playback path, push
 * mode, signalling and audio route, a VideoResolution enum that pairs each preset frame size with
 * a bitrate range, and the string keys used in the status Bundle delivered through
 * WSRTCListener.onStatusInfo. VideoResolution keeps mutable state in its constants, and since each
 * enum constant is a single object per process, a custom bitrate or custom size set through one
 * reference is seen by every other user of that constant. A bitrate read through the getters
 * always falls back to the preset range when the custom value is out of it.
 */
package com.alberio.wsrtcsdk.sdk.common;

/**
 * 常量定义
 */
public class WSRTCConstants {
    /**
     * 登录鉴权失败，不能进入Channel
     */
    public static final int WSRTC_ERR_AUTH_DECLINED = 1;

    /**
     * Channel相关错误，比如加入房间失败
     */
    public static final int WSRTC_ERR_CHANNEL_ERROR = 3603;

    /**
     * 服务派遣失败
     */
    public static final int WSRTC_ERR_DISPATCH_FAILED = 36001;

    /**
     * MQ连接失败
     */
    public static final int WSRTC_ERR_MQ_CONNECT_FAILED = 3601;

    /**
     * 传输失败
     */
    public static final int WSRTC_ERR_TRANSMISSION_FAILED = 3602;

    /**
     * WSVideoChannel操作错误
     */
    public static final int WSRTC_ERR_VCHANNEL_ERROR = 3604;

    //VIDEO CODEC PARAM
    public static final int CODEC_MODE_H264_HARD = 0;
    /**
     * The two codec codes select hardware or software H.264 encoding.
     */
    public static final int CODEC_MODE_H264_SOFT = 1;

    //AUDIO PARAM
    public static final int AUDIO_PLAY_AUDIOTRACK = 0;
    /**
     * The two playback codes select AudioTrack or OpenSL ES output.
     */
    public static final int AUDIO_PLAY_OPENSL = 1;

    /**
     * Push mode codes, matching the pushMode argument style used elsewhere in the SDK.
     */
    public static final int PUSH_MODE_RTC  = 0;
    /**
     * RTMP mode, the value reported as newMode by onPushModeSwitch when switching to RTMP.
     */
    public static final int PUSH_MODE_RTMP = 1;

    /**
     * Signalling channel selector for AMQP.
     */
    public static final int ENABLE_AMQP_SIGNAL = 1;
    /**
     * Signalling channel selector for MQTT; the two codes start at 1, so 0 is not one of them.
     */
    public static final int ENABLE_MQTT_SIGNAL = 2;


    /**
     * 音频的播放/录制 模式
     */
    public static final int AUDIO_MODE_EARPIECE = 0;
    /**
     * Speaker route; earpiece is 0.
     */
    public static final int AUDIO_MODE_SPEAKER = 1;

    /**
     * Each constant carries width, height, a display name and a default minimum and maximum
     * bitrate; the bitrate unit is not fixed in this enum.
     */
    public static enum VideoResolution {
        /**
         * Arguments are width, height, name, default minimum bitrate, default maximum bitrate.
         */
        VIDEO_RESOLUTION_360P(640, 360, "640x360", 400, 600),
        VIDEO_RESOLUTION_360P_1(480, 360, "480x360", 320, 490),
        VIDEO_RESOLUTION_480P(854, 480, "854x480", 620, 950),
        VIDEO_RESOLUTION_480P_1(640, 480, "640x480", 500, 750),
        VIDEO_RESOLUTION_540P(960, 540, "960x540", 750, 910),
        VIDEO_RESOLUTION_540P_1(720, 540, "720x540", 700, 1130),
        VIDEO_RESOLUTION_720P(1280, 720, "1280x720", 1130, 1710),
        VIDEO_RESOLUTION_720P_1(960, 720, "960x720", 910, 1380),
        /**
         * The name string here is what toString returns for this constant.
         */
        VIDEO_RESOLUTION_1080P(1920, 1080, "1920X1080", 1130, 2048),
        VIDEO_RESOLUTION_1080P_1(1440, 1080, "1440x1080", 910, 2048),
        /**
         * Width and height are -1 until setWidth and setHeight are called, which only this
         * constant allows.
         */
        VIDEO_RESOLUTION_CUSTOM(-1, -1, "custom", 400, 1710);

        /**
         * Width and height are not final because the custom constant can change them.
         */
        private int width;
        private int height;
        private String name;
        /**
         * The default pair is fixed at construction and acts as the allowed range for the custom
         * pair.
         */
        private int defaultMinBitrate;
        private int defaultMaxBitrate;

        /**
         * The custom pair starts equal to the defaults and is changed by setCustomBitrate or
         * restored by resetCustomBitrate.
         */
        private int customMinBitrate;
        private int customMaxBitrate;

        /**
         * Both custom values start at the defaults, so the getters return the defaults until a
         * custom range is set.
         */
        private VideoResolution(int w, int h, String n, int mibr, int mabr) {
            this.width = w;
            this.height = h;
            this.name = n;
            defaultMinBitrate = mibr;
            customMinBitrate = mibr;
            defaultMaxBitrate = mabr;
            customMaxBitrate = mabr;
        }

        public int getWidth() {
            return width;
        }
        public int getHeight() {
            return height;
        }
        /**
         * The custom minimum is used only if it lies inside the default range, inclusive. For 720P
         * (1130 to 1710), setCustomBitrate(1000, 1500) gives a minimum of 1130 because 1000 is
         * below the range.
         */
        public int getMinBitrate() {
            return (customMinBitrate >= defaultMinBitrate && customMinBitrate <= defaultMaxBitrate) ?
                            customMinBitrate : defaultMinBitrate;
        }

        /**
         * Same check for the maximum: in the 720P example above, 1500 lies inside 1130 to 1710, so
         * it is returned; a custom maximum of 2000 would fall back to 1710.
         */
        public int getMaxBitrate() {
            return (customMaxBitrate >= defaultMinBitrate && customMaxBitrate <= defaultMaxBitrate) ?
                    customMaxBitrate : defaultMaxBitrate;
        }

        /**
         * Only the order of the pair is checked here; out-of-range values are stored as given and
         * filtered later by the getters, so each bound can fall back on its own.
         */
        public void setCustomBitrate (int customMinBitrate, int customMaxBitrate) {
            // Equal values are allowed, giving a fixed bitrate when both lie in range.
            if (customMinBitrate > customMaxBitrate) {
                throw new IllegalArgumentException("customMaxBitrate must greater than or equal to customMinBitrate");
            }
            this.customMinBitrate = customMinBitrate;
            this.customMaxBitrate = customMaxBitrate;
        }

        /**
         * Puts the custom pair back to the defaults, so both getters return the preset range
         * again.
         */
        public void resetCustomBitrate() {
            this.customMinBitrate = defaultMinBitrate;
            this.customMaxBitrate = defaultMaxBitrate;
        }

        /**
         * Changing the width changes it for every holder of VIDEO_RESOLUTION_CUSTOM, since the
         * constant is one shared object.
         */
        public void setWidth(int width) {
            if (this != VIDEO_RESOLUTION_CUSTOM) {
                throw new UnsupportedOperationException("only VIDEO_RESOLUTION_CUSTOM can set width");
            }
            this.width = width;
        }

        /**
         * Same rule and shared effect as setWidth.
         */
        public void setHeight(int height) {
            if (this != VIDEO_RESOLUTION_CUSTOM) {
                throw new UnsupportedOperationException("only VIDEO_RESOLUTION_CUSTOM can set height");
            }
            this.height = height;
        }

        /**
         * Returns the display name such as "640x360", not the constant's identifier, so this
         * string cannot be passed to VideoResolution.valueOf, which expects name().
         */
        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Keys for the status Bundle; each string value is identical to its field's identifier, so a
     * key can be matched by either.
     */
    public static class StatusInfoBundleKeys {
        /**
         * 用户类型 WSRtcUserAction
         */
        public static final String USER_ACTION = "USER_ACTION";

        /**
         * Key for the user's information in the Bundle.
         */
        public static final String USER_INFO = "USER_INFO";
        /**
         * 视频接收帧率，单位FPS，取样间隔1秒
         */
        public static final String ACTUAL_RECV_VIDEO_FPS = "ACTUAL_RECV_VIDEO_FPS";
        /**
         * 视频接收宽度，单位pixel
         */
        public static final String ACTUAL_RECV_VIDEO_WIDTH = "ACTUAL_RECV_VIDEO_WIDTH";
        /**
         * 视频接收高度，单位pixel
         */
        public static final String ACTUAL_RECV_VIDEO_HEIGHT = "ACTUAL_RECV_VIDEO_HEIGHT";
        /**
         * 音频接收码率，单位bps，取样间隔1秒
         */
        public static final String ACTUAL_RECV_AUDIO_BR = "ACTUAL_RECV_AUDIO_BR";

        /**
         * 视频目标帧率，单位FPS，本地发流(SDK)
         * 执行单位时间内根据网络返回的参数为媒体协议栈设置的参数值
         */
        public static final String TARGET_VIDEO_FPS = "TARGET_VIDEO_FPS";
        /**
         * 视频目标码率，单位bps，本地发流(SDK)
         * 执行单位时间内根据网络返回的参数为媒体协议栈设置的参数值
         */
        public static final String TARGET_VIDEO_BR = "TARGET_VIDEO_BR";
        /**
         * 视频目标宽度，单位pixel，本地发流(SDK)
         * 执行单位时间内根据网络返回的参数为媒体协议栈设置的参数值
         */
        public static final String TARGET_VIDEO_WIDTH = "TARGET_VIDEO_WIDTH";
        /**
         * 视频目标高度，单位pixel，本地发流(SDK)
         * 执行单位时间内根据网络返回的参数为媒体协议栈设置的参数值
         */
        public static final String TARGET_VIDEO_HEIGHT = "TARGET_VIDEO_HEIGHT";


        /**
         * 视频发送帧率，单位FPS，取样间隔1秒，本地发流(媒体协议栈)
         */
        public static final String ACTUAL_SENT_VIDEO_FPS = "ACTUAL_SENT_VIDEO_FPS";
        /**
         * 视频发送宽度，单位pixel，本地发流(媒体协议栈)
         */
        public static final String ACTUAL_SENT_VIDEO_WIDTH = "ACTUAL_SENT_VIDEO_WIDTH";
        /**
         * 视频发送高度，单位pixel，本地发流(媒体协议栈)
         */
        public static final String ACTUAL_SENT_VIDEO_HEIGHT = "ACTUAL_SENT_VIDEO_HEIGHT";
        /**
         * 音频发送码率，单位bps，取样间隔1秒，本地发流（媒体协议栈）
         */
        public static final String ACTUAL_SENT_AUDIO_BR = "ACTUAL_SENT_AUDIO_BR";

        /**
         * 视频实际编码速率，单位 bps，取样间隔1s，本地发流（媒体协议栈）
         */
        public static final String ACTUAL_ENC_VIDEO_BR = "ACTUAL_ENC_VIDEO_BR";

        /**
         * 视频实际传输速率，单位 bps，取样间隔1s，本地发流（媒体协议栈）
         */
        public static final String ACTUAL_TRANSMIT_VIDEO_BR = "ACTUAL_TRANSMIT_VIDEO_BR";

        /**
         * 视频实际重传速率，单位 bps，取样间隔1s，本地发流（媒体协议栈）
         */
        public static final String ACTUAL_RETRANSMIT_VIDEO_BR = "ACTUAL_RETRANSMIT_VIDEO_BR";

        /**
         * 视频实际解码速率，单位 bps，取样间隔1s，远端拉流（媒体协议栈）
         */
        public static final String ACTUAL_DEC_VIDEO_BR = "ACTUAL_DEC_VIDEO_BR";

        /**
         * 使用的传输链路类型，远端拉流（媒体协议栈）
         */
        public static final String ACTUAL_TRANSMIT_CONN_TYPE = "ACTUAL_TRANSMIT_CONN_TYPE";

        /**
         * 视频拉流解码时间，取样间隔1秒，远端拉流(媒体协议栈)
         */
        public static final String ACTUAL_PULL_VIDEO_DECODE_MS = "ACTUAL_PULL_VIDEO_DECODE_MS";
        /**
         * 视频拉流解码器名称，远端拉流(媒体协议栈)
         */
        public static final String ACTUAL_PULL_VIDEO_DECODE_NAME = "ACTUAL_PULL_VIDEO_DECODE_NAME";
        /**
         * 视频拉流丢包率，百分比，远端拉流(媒体协议栈)
         */
        public static final String ACTUAL_PULL_VIDEO_LOSS_RATE = "ACTUAL_PULL_VIDEO_LOSS_RATE";
        /**
         * 视频拉流总丢包数，远端拉流(媒体协议栈)
         */
        public static final String ACTUAL_PULL_VIDEO_LOSS_TOTAL = "ACTUAL_PULL_VIDEO_LOSS_TOTAL";

        /**
         * 视频拉流接收帧数，远端拉流(媒体协议栈)
         */
        public static final String ACTUAL_PULL_VIDEO_RECV_TOTAL = "ACTUAL_PULL_VIDEO_RECV_TOTAL";

        /**
         * 视频推流总发包数，本地发流(媒体协议栈)
         */
        public static final String ACTUAL_PUSH_VIDEO_SENT_TOTAL = "ACTUAL_PUSH_VIDEO_SENT_TOTAL";
        /**
         * 视频推流平均编码时间，本地发流(媒体协议栈)
         */
        public static final String ACTUAL_PUSH_VIDEO_ENCODE_AVG_MS = "ACTUAL_PUSH_VIDEO_ENCODE_AVG_MS";
        /**
         * 视频推流平均丢包率，百分比，本地发流(媒体协议栈)
         */
        public static final String ACTUAL_PUSH_VIDEO_LOSS_RATE = "ACTUAL_PUSH_VIDEO_LOSS_RATE";
        /**
         * 视频推流总丢包数，本地发流(媒体协议栈)
         */
        public static final String ACTUAL_PUSH_VIDEO_LOSS_TOTAL = "ACTUAL_PUSH_VIDEO_LOSS_TOTAL";

        /**
         * 视频推流编码器名称，本地发流(媒体协议栈)
         */
        public static final String ACTUAL_PUSH_VIDEO_ENCODE_NAME = "ACTUAL_PUSH_VIDEO_ENCODE_NAME";

        /**
         * 音频推流总发包数，本地发流(媒体协议栈)
         */
        public static final String ACTUAL_PUSH_AUDIO_SENT_TOTAL = "ACTUAL_PUSH_AUDIO_SENT_TOTAL";
        /**
         * 音频推流总丢包数，本地发流(媒体协议栈)
         */
        public static final String ACTUAL_PUSH_AUDIO_LOSS_TOTAL = "ACTUAL_PUSH_AUDIO_LOSS_TOTAL";
        /**
         * 音频推流平均丢包率，百分比，本地发流(媒体协议栈)
         */
        public static final String ACTUAL_PUSH_AUDIO_LOSS_RATE = "ACTUAL_PUSH_AUDIO_LOSS_RATE";
        /**
         * 音频推流编码器名称，本地发流(媒体协议栈)
         */
        public static final String ACTUAL_PUSH_AUDIO_ENCODE_NAME = "ACTUAL_PUSH_AUDIO_ENCODE_NAME";

        /**
         * 音频拉流解码器名称，远端拉流(媒体协议栈)
         */
        public static final String ACTUAL_PULL_AUDIO_DECODE_NAME = "ACTUAL_PULL_AUDIO_DECODE_NAME";

        /**
         * 音频拉流总收包数，远端拉流(媒体协议栈)
         */
        public static final String ACTUAL_PULL_AUDIO_RECV_TOTAL = "ACTUAL_PULL_AUDIO_RECV_TOTAL";
        /**
         * 音频拉流总丢包数，远端拉流(媒体协议栈)
         */
        public static final String ACTUAL_PULL_AUDIO_LOSS_TOTAL = "ACTUAL_PULL_AUDIO_LOSS_TOTAL";
        /**
         * 音频拉流平均丢包率，百分比，远端拉流(媒体协议栈)
         */
        public static final String ACTUAL_PULL_AUDIO_LOSS_RATE = "ACTUAL_PULL_AUDIO_LOSS_RATE";

        /**
         * 音频拉流播放时延
         */
        public static final String ACTUAL_PULL_AUDIO_DELAY_MS = "ACTUAL_PULL_AUDIO_DELAY_MS";
    }
}
