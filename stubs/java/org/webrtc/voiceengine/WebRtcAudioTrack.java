// Stands in for the native WebRTC engine (org.webrtc.voiceengine): written from the calls of this project, no native code.
package org.webrtc.voiceengine;

public class WebRtcAudioTrack {
    public interface WebRtcAudioTrackErrorCallback {
        void onWebRtcAudioTrackInitError(String errorMessage);

        void onWebRtcAudioTrackStartError(String errorMessage);

        void onWebRtcAudioTrackError(String errorMessage);
    }

    private static volatile WebRtcAudioTrackErrorCallback errorCallback;

    /**
     * Never invoked here, unlike WebRTC, which calls it on playout errors.
     */
    public static void setErrorCallback(WebRtcAudioTrackErrorCallback callback) {
        errorCallback = callback;
    }
}
