// Stands in for the native WebRTC engine (org.webrtc): written from the calls of this project, no native code.
package org.webrtc;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

/** The stand-in's own threads: one for signalling callbacks, a small pool for timed work (frames, ICE, playback). */
final class EngineThreads {
    static final ExecutorService signaling = Executors.newSingleThreadExecutor(factory("webrtc-signaling"));
    static final ScheduledExecutorService timer = Executors.newScheduledThreadPool(2, factory("webrtc-worker"));

    private EngineThreads() {
    }

    private static ThreadFactory factory(final String name) {
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, name);
                t.setDaemon(true);
                return t;
            }
        };
    }
}
