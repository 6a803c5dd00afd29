// Stands in for the native WebRTC engine (org.webrtc.voiceengine): written from the calls of this project, no native code.
package org.webrtc.voiceengine;

/** Where the recorder takes its PCM from: this one is the microphone, which here gives silence. */
public class AudioCapturer {
    volatile boolean recording;

    AudioCapturer() {
    }

    /** Only a custom capturer takes PCM from outside. */
    public boolean deliverExternalPcmData(byte[] pcm) {
        return false;
    }

    /** Fills one buffer of 16-bit PCM. */
    void read(byte[] buffer) {
        java.util.Arrays.fill(buffer, (byte) 0);
    }
}
