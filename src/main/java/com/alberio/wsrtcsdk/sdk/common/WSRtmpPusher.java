/*
 * Feeds raw audio and video frames to a native RTMP pusher. start loads the two native libraries
 * once per process, opens a native pusher with the URL and encoding settings, and keeps its
 * handle; pushPcm and pushYuv pass frames to it, getSentBytes reads its byte count, and stop
 * releases it. Any call made before start, after a failed library load, or after stop is a no-op,
 * and getSentBytes then returns 0.
 */
package com.alberio.wsrtcsdk.sdk.common;

import com.alberio.wsrtcsdk.utils.ALog;

/**
 * 用户Preview 时产生的 YUV pcm数据传递给 Native，编码后发送RTMP
 */
public class WSRtmpPusher {
    private static final String TAG = "WSRtmpPusher";
    /**
     * Shared by every instance: once both libraries have loaded, later start calls skip loading.
     */
    private static volatile boolean mIsLibLoaded = false;
    /**
     * Native handle. 0 means stopped or never started, and every native call is guarded by this
     * check; push, stop and getSentBytes hold the pusher's lock, so stop cannot free the handle
     * between a check and its native call.
     */
    private long mNativePusher = 0;
    protected PusherListener mPusherListener = null;
    /**
     * Read only inside start, where it becomes 1 or 0 for nativeStart, so a change takes effect at
     * the next start.
     */
    protected boolean mEnableQUIC = false;

    static public interface PusherListener {
        public void onConnected();

        public void onError(String reason);
    }

    /**
     * Returns 0 while no native pusher is open.
     */
    public synchronized long getSentBytes(){
        if (mNativePusher != 0)
            return nativeGetSentBytes(mNativePusher);
        return 0;
    }

    /**
     * Frames pushed while stopped are dropped.
     */
    public synchronized void pushPcm(byte[] pcmData, int size, int format, long pts) {
        if (mNativePusher != 0) {
            nativePushPcm(mNativePusher, pcmData, size, format, pts);
        }
    }

    /**
     * Same as pushPcm: with no native pusher the frame is dropped.
     */
    public synchronized void pushYuv(byte[] yuvData, int width, int height, int format, int orientation, long pts, String cameraFacing) {
        if (mNativePusher != 0)
            nativePushYuv(mNativePusher, yuvData, width, height, format, orientation, pts, cameraFacing);
    }

    public void setPusherListener(PusherListener callback) {
        mPusherListener = callback;
    }

    public void start(String url, int width, int height, int fps, int bitRate, int hardwareEnc, int pushMode) {
        // The class lock keeps two pushers from loading the libraries at the same time.
        synchronized (WSRtmpPusher.class) {
            if (!mIsLibLoaded) {
                try {
                    System.loadLibrary("vpcli_rtmp_pusher");
                    System.loadLibrary("alberio_gquic");
                    // The flag is set only after both loads succeed, so if the second one fails
                    // the next start tries both again.
                    mIsLibLoaded = true;
                } catch (UnsatisfiedLinkError | SecurityException err) {
                    ALog.e(TAG, "loadLibrary error ", err);
                    // On a load failure start returns without touching the handle, so pushes stay
                    // no-ops.
                    return;
                }
            }
        }
        // The handle is assigned outside the instance lock.
        mNativePusher = nativeStart(url, width, height, fps, bitRate, hardwareEnc, pushMode, mEnableQUIC ? 1 : 0);
        ALog.i(TAG, "start native pusher " + mNativePusher);
    }

    public synchronized void stop() {
        if (mNativePusher != 0) {
            nativeStop(mNativePusher);
            // Resetting the handle to 0 makes a second stop, and any later push, a no-op.
            mNativePusher = 0;
        }
    }


    private native void nativePushPcm(long pusher, byte[] pcmData, int size, int format, long pts);

    private native void nativePushYuv(long pusher, byte[] yuvData, int width, int height, int format, int orientation, long pts, String cameraFacing);

    private native long nativeStart(String url, int width, int height, int fps, int bitRate, int hardwareEnc, int pushMode, int enableQUIC);

    private native void nativeStop(long pusher);

    private native long nativeGetSentBytes(long pusher);
}
