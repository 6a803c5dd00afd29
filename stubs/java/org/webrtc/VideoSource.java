// Stands in for the native WebRTC engine (org.webrtc): written from the calls of this project, no native code.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoSource {
    private final VideoCapturer capturer;
    final List<VideoTrack> tracks = new CopyOnWriteArrayList<VideoTrack>();
    volatile int outputWidth;
    volatile int outputHeight;
    volatile int outputFps;
    volatile int inputImageFormat;
    /** Time spent in the camera's frame handler, the stand-in's "encode" work. */
    volatile long encodeNanos;

    VideoSource(VideoCapturer capturer) {
        this.capturer = capturer;
        if (capturer instanceof Camera1Capturer) {
            ((Camera1Capturer) capturer).source = this;
        }
    }

    public void adaptOutputFormat(int width, int height, int fps) {
        outputWidth = width;
        outputHeight = height;
        outputFps = fps;
    }

    public void adaptInputImageFormat(int imageFormat) {
        inputImageFormat = imageFormat;
    }

    public void dispose() {
        if (capturer instanceof Camera1Capturer && ((Camera1Capturer) capturer).source == this) {
            ((Camera1Capturer) capturer).source = null;
        }
        tracks.clear();
    }

    /** The size frames leave with: the adapted format when one is set, else the capture size. */
    int frameWidth() {
        if (outputWidth > 0) {
            return outputWidth;
        }
        return capturer instanceof Camera1Capturer ? ((Camera1Capturer) capturer).width : 0;
    }

    int frameHeight() {
        if (outputHeight > 0) {
            return outputHeight;
        }
        return capturer instanceof Camera1Capturer ? ((Camera1Capturer) capturer).height : 0;
    }

    int frameRate() {
        if (outputFps > 0) {
            return outputFps;
        }
        return capturer instanceof Camera1Capturer ? ((Camera1Capturer) capturer).fps : 0;
    }

    void onFrame(VideoRenderer.I420Frame frame, long handlerNanos) {
        encodeNanos += handlerNanos;
        for (VideoTrack track : tracks) {
            track.deliver(frame);
        }
    }
}
