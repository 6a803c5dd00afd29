// Stands in for the native WebRTC engine (org.webrtc): written from the calls of this project, no native code.
package org.webrtc;

import android.content.Context;

import org.webrtc.voiceengine.WebRtcAudioRecord;

import java.nio.ByteBuffer;

public class PeerConnectionFactory {
    public static class Options {
        public int networkIgnoreMask;
    }

    /** Takes the recorded PCM of the push: frames 16-bit samples for each of the channels. */
    public interface AudioDataSinkInterface {
        void onData(ByteBuffer buffer, int sampleRate, int channels, int frames);
    }

    private static volatile String fieldTrials = "";
    private static volatile boolean videoHwAcceleration;

    private final Options options;

    public PeerConnectionFactory(Options options) {
        this.options = options;
    }

    public static void initializeFieldTrials(String fieldTrialsString) {
        fieldTrials = fieldTrialsString == null ? "" : fieldTrialsString;
    }

    public static void initializeAndroidGlobals(Context context, boolean videoHwAccelerationEnabled) {
        videoHwAcceleration = videoHwAccelerationEnabled;
    }

    /** The value of a trial in the "Name/Value/Name/Value/" string, or "" when it is not there. */
    public static String fieldTrialsFindFullName(String name) {
        String[] parts = fieldTrials.split("/");
        for (int i = 0; i + 1 < parts.length; i += 2) {
            if (parts[i].equals(name)) {
                return parts[i + 1];
            }
        }
        return "";
    }

    /**
     * This does nothing in the stub; the library uses these EGL contexts for hardware video
     * coding.
     */
    public void setVideoHwAccelerationOptions(EglBase.Context localEglContext, EglBase.Context remoteEglContext) {
    }

    public LocalAudioFileRemixer createLocalAudioFileRemixer() {
        return new LocalAudioFileRemixer();
    }

    public void dispose() {
        WebRtcAudioRecord.setAudioDataSink(null);
    }

    public MediaStream createLocalMediaStream(String label) {
        return new MediaStream(label);
    }

    public VideoSource createVideoSource(VideoCapturer capturer) {
        return new VideoSource(capturer);
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        VideoTrack track = new VideoTrack(id, source);
        source.tracks.add(track);
        return track;
    }

    /** Audio is set up here: the source's recorder becomes WebRtcAudioRecord.getDefault(). */
    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource(WebRtcAudioRecord.createDefault());
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        return new AudioTrack(id);
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig,
                                               MediaConstraints constraints, PeerConnection.Observer observer) {
        return new PeerConnection(rtcConfig, observer);
    }

    public void addAudioDataSink(AudioDataSinkInterface sink) {
        WebRtcAudioRecord.setAudioDataSink(sink);
    }

    public void removeAudioDataSink() {
        WebRtcAudioRecord.setAudioDataSink(null);
    }
}
