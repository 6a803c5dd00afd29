// Stands in for the native WebRTC engine (org.webrtc.voiceengine): written from the calls of this project, no native code.
package org.webrtc.voiceengine;

/**
 * Keeps audio settings as plain values; the recorder reads only the sample rate, 48000 Hz until
 * set.
 */
public class WebRtcAudioUtils {
    private static volatile int defaultSampleRateHz = 48000;
    private static volatile boolean webRtcBasedAcousticEchoCanceler;
    private static volatile boolean webRtcBasedAutomaticGainControl;
    private static volatile boolean webRtcBasedNoiseSuppressor;

    public static void setDefaultSampleRateHz(int sampleRateHz) {
        defaultSampleRateHz = sampleRateHz;
    }

    public static void setWebRtcBasedAcousticEchoCanceler(boolean enable) {
        webRtcBasedAcousticEchoCanceler = enable;
    }

    public static void setWebRtcBasedAutomaticGainControl(boolean enable) {
        webRtcBasedAutomaticGainControl = enable;
    }

    public static void setWebRtcBasedNoiseSuppressor(boolean enable) {
        webRtcBasedNoiseSuppressor = enable;
    }

    static int sampleRateHz() {
        return defaultSampleRateHz;
    }
}
