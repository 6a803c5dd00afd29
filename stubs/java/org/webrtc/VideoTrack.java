// Stands in for the native WebRTC engine (org.webrtc): written from the calls of this project, no native code.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class VideoTrack extends MediaStreamTrack {
    private final List<VideoRenderer> renderers = new CopyOnWriteArrayList<VideoRenderer>();
    /** The source feeding a local track; null for a track of a remote stream. */
    final VideoSource source;
    private ScheduledFuture<?> remoteFrames;

    // What passed through the track, read by PeerConnection.getStats.
    volatile long frames;
    volatile long bytes;
    volatile long packets;
    volatile long renderNanos;
    volatile int lastWidth;
    volatile int lastHeight;

    VideoTrack(String id, VideoSource source) {
        super(id, "video");
        this.source = source;
    }

    public void addRenderer(VideoRenderer renderer) {
        renderers.add(renderer);
    }

    /** Hands a frame to every renderer while the track is enabled. */
    void deliver(VideoRenderer.I420Frame frame) {
        if (!enabled) {
            return;
        }
        long start = System.nanoTime();
        for (VideoRenderer renderer : renderers) {
            renderer.callbacks.renderFrame(frame);
        }
        int size = frame.byteSize();
        synchronized (this) {
            renderNanos += System.nanoTime() - start;
            frames++;
            bytes += size;
            packets += (size + 1199) / 1200;
            lastWidth = frame.width;
            lastHeight = frame.height;
        }
    }

    /** A remote track: blank frames at a steady rate until stopRemoteFrames. */
    synchronized void startRemoteFrames(final int width, final int height, int fps) {
        if (remoteFrames != null) {
            return;
        }
        remoteFrames = EngineThreads.timer.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                deliver(VideoRenderer.I420Frame.blank(width, height));
            }
        }, 0, 1000 / Math.max(1, fps), TimeUnit.MILLISECONDS);
    }

    synchronized void stopRemoteFrames() {
        if (remoteFrames != null) {
            remoteFrames.cancel(false);
            remoteFrames = null;
        }
    }
}
