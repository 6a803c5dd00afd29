// Stands in for the native WebRTC engine (org.webrtc): written from the calls of this project, no native code.
package org.webrtc;

import org.webrtc.voiceengine.WebRtcAudioRecord;

public class AudioSource {
    private final WebRtcAudioRecord record;

    AudioSource(WebRtcAudioRecord record) {
        this.record = record;
    }

    public void dispose() {
        WebRtcAudioRecord.releaseDefault(record);
    }
}
