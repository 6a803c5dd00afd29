// Stands in for the native WebRTC engine (org.webrtc): written from the calls of this project, no native code.
package org.webrtc;

import android.media.MediaMetadataRetriever;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Audio files to mix into the push, one per index. Nothing is decoded: each index keeps a position
 * (ms) that advances while it plays, and a play ends at the duration the file's metadata gives
 * (a file without one plays until stopped).
 */
public class LocalAudioFileRemixer {
    public interface PlayingFileCallback {
        void onPlayingFileEnd(int index);
    }

    private static final int TICK_MS = 20;

    private static class Remix {
        String path;
        int durationMs;
        int positionMs;
        boolean playing;
        boolean paused;
        int playsLeft;
        boolean remixOnly;
        long lastTickMs;
    }

    private final Map<Integer, Remix> remixes = new HashMap<Integer, Remix>();
    private final Map<Integer, Float> volumes = new HashMap<Integer, Float>();
    private volatile PlayingFileCallback callback;
    private ScheduledFuture<?> ticker;

    LocalAudioFileRemixer() {
    }

    public synchronized int getRemixDuration(int index) {
        Remix remix = remixes.get(index);
        return remix == null ? 0 : remix.durationMs;
    }

    public synchronized int getRemixPos(int index) {
        Remix remix = remixes.get(index);
        return remix == null ? 0 : remix.positionMs;
    }

    public synchronized float getRemixVolume(int index) {
        Float volume = volumes.get(index);
        return volume == null ? 1.0f : volume;
    }

    /** Takes a file that exists; the duration is what MediaMetadataRetriever reports, else 0. */
    public synchronized boolean loadRemix(String url, int index) {
        if (url == null || !new File(url).isFile()) {
            return false;
        }
        Remix remix = new Remix();
        remix.path = url;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(url);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            remix.durationMs = duration == null ? 0 : Integer.parseInt(duration);
        } catch (RuntimeException e) {
            remix.durationMs = 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
        remixes.put(index, remix);
        return true;
    }

    /** loopCount plays (-1 for no end), from progress ms; remixOnly is kept. */
    public synchronized boolean playRemix(int index, int loopCount, boolean remixOnly, int progress) {
        Remix remix = remixes.get(index);
        if (remix == null) {
            return false;
        }
        remix.playing = true;
        remix.paused = false;
        remix.playsLeft = loopCount;
        remix.remixOnly = remixOnly;
        remix.positionMs = Math.max(0, progress);
        remix.lastTickMs = System.currentTimeMillis();
        startTicker();
        return true;
    }

    public synchronized boolean pauseRemix(int index) {
        Remix remix = remixes.get(index);
        if (remix == null || !remix.playing || remix.paused) {
            return false;
        }
        remix.paused = true;
        return true;
    }

    public synchronized boolean resumeRemix(int index) {
        Remix remix = remixes.get(index);
        if (remix == null || !remix.playing || !remix.paused) {
            return false;
        }
        remix.paused = false;
        remix.lastTickMs = System.currentTimeMillis();
        return true;
    }

    public synchronized boolean setRemixVolume(int index, float volume) {
        volumes.put(index, volume);
        return true;
    }

    public synchronized boolean stopRemix(int index) {
        Remix remix = remixes.get(index);
        if (remix == null) {
            return false;
        }
        remix.playing = false;
        remix.paused = false;
        remix.positionMs = 0;
        return true;
    }

    public synchronized boolean unloadRemix(int index) {
        volumes.remove(index);
        return remixes.remove(index) != null;
    }

    public void setRemixListener(PlayingFileCallback cb) {
        callback = cb;
    }

    public synchronized void dispose() {
        if (ticker != null) {
            ticker.cancel(false);
            ticker = null;
        }
        remixes.clear();
        volumes.clear();
        callback = null;
    }

    private void startTicker() {
        if (ticker != null) {
            return;
        }
        ticker = EngineThreads.timer.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                tick();
            }
        }, TICK_MS, TICK_MS, TimeUnit.MILLISECONDS);
    }

    private void tick() {
        java.util.List<Integer> ended = new java.util.ArrayList<Integer>();
        synchronized (this) {
            long now = System.currentTimeMillis();
            for (Map.Entry<Integer, Remix> entry : remixes.entrySet()) {
                if (advance(entry.getValue(), now)) {
                    ended.add(entry.getKey());
                }
            }
        }
        PlayingFileCallback cb = callback;
        for (Integer index : ended) {
            if (cb != null) {
                cb.onPlayingFileEnd(index);
            }
        }
    }

    /** Moves a playing remix on to now; true when its last play has just ended. */
    private static boolean advance(Remix remix, long now) {
        if (!remix.playing || remix.paused) {
            return false;
        }
        remix.positionMs += (int) (now - remix.lastTickMs);
        remix.lastTickMs = now;
        while (remix.durationMs > 0 && remix.positionMs >= remix.durationMs) {
            if (remix.playsLeft > 1 || remix.playsLeft < 0) {
                if (remix.playsLeft > 1) {
                    remix.playsLeft--;
                }
                remix.positionMs -= remix.durationMs;
            } else {
                remix.playing = false;
                remix.positionMs = 0;
                return true;
            }
        }
        return false;
    }
}
