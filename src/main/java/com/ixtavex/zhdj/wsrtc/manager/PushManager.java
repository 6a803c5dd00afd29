/*
 * Subclasses WSRtmpPusher without changing its behaviour: each of the five overrides (start, stop,
 * pushYuv, pushPcm and getSentBytes) calls the base method with the same arguments and returns its
 * result unchanged. Pushing, stopping and byte counting therefore work exactly as in the base
 * class.
 */
package com.ixtavex.zhdj.wsrtc.manager;

import com.alberio.wsrtcsdk.sdk.common.WSRtmpPusher;

public class PushManager extends WSRtmpPusher {

    private static final String TAG = "PushManager";

    @Override
    public void start(String url, int width, int height, int fps, int videoBitrate, int audioBitrate, int channel) {
        super.start(url, width, height, fps, videoBitrate, audioBitrate, channel);
    }

    @Override
    public void stop() {
        super.stop();
    }

    @Override
    public void pushYuv(byte[] src, int type, int mode, int angle, int attr, long dts, String tag) {
        super.pushYuv(src, type, mode, angle, attr, dts, tag);
    }

    @Override
    public void pushPcm(byte[] src, int size, int channel, long dts) {
        super.pushPcm(src, size, channel, dts);
    }

    @Override
    public long getSentBytes() {
        return super.getSentBytes();
    }
}
