// Stands in for the native WebRTC engine (org.webrtc.voiceengine): written from the calls of this project, no native code.
package org.webrtc.voiceengine;

public class WsRtcAudioRecord {
    public enum AudioRecordStartErrorCode { AUDIO_RECORD_START_EXCEPTION, AUDIO_RECORD_START_STATE_MISMATCH }

    public interface WsRtcAudioRecordErrorCallback {
        void onWsRtcAudioRecordInitError(String errorMessage);

        void onWsRtcAudioRecordStartError(AudioRecordStartErrorCode errorCode, String errorMessage);

        void onWsRtcAudioRecordError(String errorMessage);
    }

    static volatile WsRtcAudioRecordErrorCallback errorCallback;

    public static void setErrorCallback(WsRtcAudioRecordErrorCallback callback) {
        errorCallback = callback;
    }
}
