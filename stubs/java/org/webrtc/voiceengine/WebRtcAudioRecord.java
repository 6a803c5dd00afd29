// Stands in for the native WebRTC engine (org.webrtc.voiceengine): written from the calls of this project, no native code.
package org.webrtc.voiceengine;

import org.webrtc.PeerConnectionFactory;
import org.webrtc.WSExtraSettings;

import java.nio.ByteBuffer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * The recorder of the running push (made when its audio source is made). While recording it takes
 * 10 ms of 16-bit PCM at a time from its capturer and hands it to the factory's audio data sink.
 */
public class WebRtcAudioRecord {
    private static final ScheduledExecutorService THREAD = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "webrtc-audio-record");
            t.setDaemon(true);
            return t;
        }
    });

    private static volatile WebRtcAudioRecord defaultRecord;
    private static volatile PeerConnectionFactory.AudioDataSinkInterface sink;

    private final AudioCapturer capturer;
    private ScheduledFuture<?> pump;
    private volatile long recordedBytes;

    private WebRtcAudioRecord(AudioCapturer capturer) {
        this.capturer = capturer;
    }

    public static WebRtcAudioRecord getDefault() {
        return defaultRecord;
    }

    public boolean isRecording() {
        return capturer.recording;
    }

    public synchronized boolean startRecording() {
        if (pump != null) {
            return false;
        }
        final int sampleRate = WebRtcAudioUtils.sampleRateHz();
        final int channels = WebRtcAudioManager.inputChannels();
        final int frames = sampleRate / 100;
        final byte[] chunk = new byte[frames * channels * 2];
        final ByteBuffer buffer = ByteBuffer.allocateDirect(chunk.length);
        capturer.recording = true;
        pump = THREAD.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                capturer.read(chunk);
                recordedBytes += chunk.length;
                PeerConnectionFactory.AudioDataSinkInterface target = sink;
                if (target != null) {
                    buffer.clear();
                    buffer.put(chunk);
                    buffer.rewind();
                    target.onData(buffer, sampleRate, channels, frames);
                }
            }
        }, 10, 10, TimeUnit.MILLISECONDS);
        return true;
    }

    public synchronized boolean stopRecording() {
        capturer.recording = false;
        if (pump == null) {
            return false;
        }
        pump.cancel(false);
        pump = null;
        return true;
    }

    public AudioCapturer getAudioCapturer() {
        return capturer;
    }

    // ---- engine wiring, called from org.webrtc (not by the application) ----

    /** Makes the recorder of a new audio source the default one. */
    public static synchronized WebRtcAudioRecord createDefault() {
        AudioCapturer capturer = WSExtraSettings.AudioRecordSettings.isUseCustomCapture()
                ? new WsCustomAudioRecord() : new AudioCapturer();
        defaultRecord = new WebRtcAudioRecord(capturer);
        return defaultRecord;
    }

    /** Stops the recorder of a disposed audio source; it stops being the default. */
    public static synchronized void releaseDefault(WebRtcAudioRecord record) {
        record.stopRecording();
        if (defaultRecord == record) {
            defaultRecord = null;
        }
    }

    public static void setAudioDataSink(PeerConnectionFactory.AudioDataSinkInterface audioDataSink) {
        sink = audioDataSink;
    }

    /** PCM bytes recorded so far. */
    public long recordedBytes() {
        return recordedBytes;
    }
}
