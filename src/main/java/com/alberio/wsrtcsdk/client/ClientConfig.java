/*
 * Holds the settings a client is built from: capture size and rate, bitrates, the local view,
 * audio processing switches, logging and the ICE connection timeout. Both constructors set the
 * named fields, then copy several parameters into the client-facing fields through
 * setClientFields, and finally clamp the timeout. The final fields are fixed at construction, and
 * the others stay public and can be changed afterwards.
 */
package com.alberio.wsrtcsdk.client;

import android.view.View;

/**
 * Client configuration: video, audio and connection timeout settings.
 */

public class ClientConfig {
    public final int videoWidth;
    public final int videoHeight;
    public final int frameRate;
    public final int bitrate;
    public final int minBitrate;
    public final int maxBitrate;
    public final View localView;
    /**
     * Initial values apply only where a constructor does not assign the field: enableAgc is never
     * assigned, and under the shorter constructor enableNs, audioCallEnabled and the trace fields
     * keep their defaults.
     */
    public int sampleRate = 44100;
    public boolean enableAec = true;
    public boolean enableAgc = true;
    public boolean enableNs = true;
    public boolean enableHwAcc = true;
    public boolean enableDebug = false;
    public boolean enableTrace;
    public int logLevel;
    public final boolean mirror;
    public boolean enableDtx = true;
    public long iceConnTimeout = 5000L;
    // The fields below carry the values under the names the clients read. The callers fill the
    // constructors by position, so each one is set from the parameter in that slot (for example
    // videoWidth holds the camera id, bitrate the capture fps and maxBitrate the minimum bitrate).
    public boolean captureToTexture;
    public boolean audioCallEnabled = true;
    public boolean videoEnabled;
    public int cameraFacing;
    public int captureWidth;
    public int captureHeight;
    public int captureFps;
    public int peerBitrate;
    public boolean disableAudioProcessing;
    public boolean audioAac;
    public int timestampMode;
    public boolean autoTransport;
    public boolean bitrateProtection;
    public boolean firEnabled;
    public boolean preferAudioCodec;
    public boolean hardwareCodec;

    /**
     * The longer form also takes noise suppression and trace settings, and enableNs, enableTrace
     * and traceLevel each fill a second field below as well.
     */
    public ClientConfig(boolean enableAec, boolean enableNs, boolean enableHwAcc,
                        int videoWidth, int videoHeight, int fps, int bitrate, int minbitrate, int maxbitrate,
                        View localview, int sampleRate, boolean debug, boolean mirror, boolean enableTrace, int traceLevel, boolean enableDtx, long timeout)
    {
        this.enableAec = enableAec;
        this.enableNs = enableNs;
        this.enableHwAcc = enableHwAcc;
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        this.frameRate = fps;
        this.bitrate = bitrate;
        this.minBitrate = minbitrate;
        this.maxBitrate = maxbitrate;
        this.localView = localview;
        this.mirror = mirror;
        this.sampleRate = sampleRate;
        this.enableDebug = debug;
        this.enableTrace = enableTrace;
        this.logLevel = traceLevel;
        this.enableDtx = enableDtx;
        this.iceConnTimeout = timeout;
        this.audioCallEnabled = enableNs;
        this.audioAac = enableTrace;
        this.timestampMode = traceLevel;
        setClientFields(enableAec, enableHwAcc, videoWidth, videoHeight, fps, bitrate, minbitrate, debug, enableDtx);
        // The timeout is clamped to 2000..20000, so 500 becomes 2000, 30000 becomes 20000 and 5000
        // is kept.
        if (this.iceConnTimeout < 2000) {
            this.iceConnTimeout = 2000;
        } else if (this.iceConnTimeout > 20000) {
            this.iceConnTimeout = 20000;
        }
    }

    /**
     * The shorter form takes no noise suppression or trace settings, so those fields keep their
     * initial values.
     */
    public ClientConfig(boolean enableAec, boolean enableHwAcc,
                        int videoWidth, int videoHeight, int fps, int bitrate, int minbitrate, int maxbitrate,
                        View localview, int sampleRate, boolean debug, boolean mirror, boolean enableDtx, long timeout)
    {
        this.enableAec = enableAec;
        this.enableHwAcc = enableHwAcc;
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        this.frameRate = fps;
        this.bitrate = bitrate;
        this.minBitrate = minbitrate;
        this.maxBitrate = maxbitrate;
        this.localView = localview;
        this.mirror = mirror;
        this.sampleRate = sampleRate;
        this.enableDebug = debug;
        this.enableDtx = enableDtx;
        this.iceConnTimeout = timeout;
        setClientFields(enableAec, enableHwAcc, videoWidth, videoHeight, fps, bitrate, minbitrate, debug, enableDtx);
        // Uses the same clamp as the longer constructor.
        if (this.iceConnTimeout < 2000) {
            this.iceConnTimeout = 2000;
        } else if (this.iceConnTimeout > 20000) {
            this.iceConnTimeout = 20000;
        }

    }

    /**
     * Writes only the client-facing fields, in parameter order, and leaves the named fields set
     * before it untouched.
     */
    private void setClientFields(boolean texture, boolean video, int cameraId, int width, int height, int fps,
                                 int maxVideoBitrate, boolean noAudioProcess, boolean autoTcp) {
        this.captureToTexture = texture;
        this.videoEnabled = video;
        this.cameraFacing = cameraId;
        this.captureWidth = width;
        this.captureHeight = height;
        this.captureFps = fps;
        this.peerBitrate = maxVideoBitrate;
        this.disableAudioProcessing = noAudioProcess;
        this.autoTransport = autoTcp;
    }
}
