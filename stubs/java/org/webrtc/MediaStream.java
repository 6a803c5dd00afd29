// Stands in for the native WebRTC engine (org.webrtc): written from the calls of this project, no native code.
package org.webrtc;

import java.util.LinkedList;
import java.util.List;

public class MediaStream {
    private final String label;
    public final List<AudioTrack> audioTracks = new LinkedList<AudioTrack>();
    public final List<VideoTrack> videoTracks = new LinkedList<VideoTrack>();

    MediaStream(String label) {
        this.label = label;
    }

    public boolean addTrack(AudioTrack track) {
        return audioTracks.add(track);
    }

    public boolean addTrack(VideoTrack track) {
        return videoTracks.add(track);
    }

    /**
     * Tracks are dropped, not disposed, unlike WebRTC's dispose.
     */
    public void dispose() {
        for (VideoTrack track : videoTracks) {
            track.stopRemoteFrames();
        }
        audioTracks.clear();
        videoTracks.clear();
    }

    @Override
    public String toString() {
        return "[" + label + ":A=" + audioTracks.size() + ":V=" + videoTracks.size() + "]";
    }
}
