// Stands in for the native WebRTC engine (org.webrtc): written from the calls of this project, no native code.
package org.webrtc;

/** Engine settings kept as plain values; with nothing set, the update methods hand their argument back. */
public class WSExtraSettings {
    public static boolean DEBUG = false;

    public static class SDPConnectionTimeoutMsSettings {
        public static int updatePushLocalSDPTimeoutMs(int currentMs) {
            return currentMs;
        }

        public static int updatePullRemoteSDPTimeoutMs(int currentMs) {
            return currentMs;
        }
    }

    public static class CaptureImageFormatSettings {
        public static int updateCaptureImageFormat(int imageFormat) {
            return imageFormat;
        }
    }

    public static class MediaCodecEncodeSettings {
        public static void updateEncodeResolutionWhiteList() {
        }
    }

    public static class CodecHwAccelerationSettings {
        static volatile Boolean encodeHw;
        static volatile Boolean decodeHw;

        /** The field trials for the choices made, null when none was made. */
        public static String getFieldTrials() {
            if (encodeHw == null && decodeHw == null) {
                return null;
            }
            String trials = "";
            if (encodeHw != null) {
                trials += "WsRTC-Encode-HW/" + (encodeHw ? "Enabled" : "Disabled") + "/";
            }
            if (decodeHw != null) {
                trials += "WsRTC-Decode-HW/" + (decodeHw ? "Enabled" : "Disabled") + "/";
            }
            return trials;
        }

        public static void enableEncodeHwAcceleration(boolean enable) {
            encodeHw = enable;
        }

        public static void enableDecodeHwAcceleration(boolean enable) {
            decodeHw = enable;
        }
    }

    public static class AudioRecordSettings {
        static volatile int audioSource = -1;
        private static volatile boolean useCustomCapture;

        public static void setAudioSource(int mediaRecorderAudioSource) {
            audioSource = mediaRecorderAudioSource;
        }

        public static void setUseCustomCapture(boolean useCustom) {
            useCustomCapture = useCustom;
        }

        /** Read by the recorder when audio is set up. */
        public static boolean isUseCustomCapture() {
            return useCustomCapture;
        }
    }
}
