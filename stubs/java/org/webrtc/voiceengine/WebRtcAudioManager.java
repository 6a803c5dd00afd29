// Stands in for the native WebRTC engine (org.webrtc.voiceengine): written from the calls of this project, no native code.
package org.webrtc.voiceengine;

public class WebRtcAudioManager {
    private static volatile boolean blacklistDeviceForOpenSLESUsage;
    private static volatile boolean stereoInput;

    /**
     * This is only stored and nothing here reads it, while WebRTC then avoids OpenSL ES.
     */
    public static void setBlacklistDeviceForOpenSLESUsage(boolean enable) {
        blacklistDeviceForOpenSLESUsage = enable;
    }

    public static void setStereoInput(boolean enable) {
        stereoInput = enable;
    }

    static int inputChannels() {
        return stereoInput ? 2 : 1;
    }
}
