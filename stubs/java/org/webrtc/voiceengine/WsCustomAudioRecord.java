// Stands in for the native WebRTC engine (org.webrtc.voiceengine): written from the calls of this project, no native code.
package org.webrtc.voiceengine;

/** The capturer used when custom capture is set: it records the PCM the app delivers, silence when none is queued. */
public class WsCustomAudioRecord extends AudioCapturer {
    private static final int MAX_QUEUED_BYTES = 1 << 20;

    private final byte[] queue = new byte[MAX_QUEUED_BYTES];
    private int head;
    private int size;

    WsCustomAudioRecord() {
    }

    /** Takes PCM while recording; false when not recording or the queue is full. */
    @Override
    public synchronized boolean deliverExternalPcmData(byte[] pcm) {
        if (!recording || pcm == null || size + pcm.length > MAX_QUEUED_BYTES) {
            return false;
        }
        for (byte b : pcm) {
            queue[(head + size) % MAX_QUEUED_BYTES] = b;
            size++;
        }
        return true;
    }

    @Override
    synchronized void read(byte[] buffer) {
        for (int i = 0; i < buffer.length; i++) {
            if (size > 0) {
                buffer[i] = queue[head];
                head = (head + 1) % MAX_QUEUED_BYTES;
                size--;
            } else {
                buffer[i] = 0;
            }
        }
    }
}
