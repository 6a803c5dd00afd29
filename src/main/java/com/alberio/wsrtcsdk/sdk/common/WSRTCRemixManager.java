/*
 * Controls background audio files mixed into the pushed stream through a LocalAudioFileRemixer,
 * each file addressed by an integer index. Each control call reads the current remixer into a
 * local once; when none is installed it does nothing and returns false or 0. The load, pause,
 * play, resume, stop and unload calls also report a PUSH event with the action name and
 * parameters, marked failed whenever the result is false, including the no-remixer case.
 * setInternalRemixer installs or clears the remixer and hooks its end-of-file callback, which
 * reports "remixFinished" and forwards the index to the app's RemixListener.
 */
package com.alberio.wsrtcsdk.sdk.common;

import com.alberio.wsrtcsdk.utils.report.EventReporter;

import org.webrtc.LocalAudioFileRemixer;

public class WSRTCRemixManager {

    /**
     * Called when the file at an index has finished playing.
     */
    public static interface RemixListener {
        public void onRemixFinished(int index);
    }

    LocalAudioFileRemixer mRemixer = null;
    RemixListener mRemixListener = null;
    /**
     * Only setInternalRemixer holds this lock. The other methods read mRemixer once into a local,
     * without it, so a concurrent clear cannot null it between their check and their call.
     */
    Object mRemixerLock = new Object();

    /**
     * 0 is returned both when no remixer is installed and when the remixer itself reports 0, so
     * callers cannot tell the two apart from the value alone.
     */
    public int getRemixDuration(int index) {
        LocalAudioFileRemixer remixer = mRemixer;
        if (null == remixer) return 0;
        return remixer.getRemixDuration(index);
    }
    /**
     * Same fallback as getRemixDuration: 0 with no remixer.
     */
    public int getRemixPos(int index) {
        LocalAudioFileRemixer remixer = mRemixer;
        if (null == remixer) return 0;
        return remixer.getRemixPos(index);
    }
    /**
     * Also 0 with no remixer, which reads the same as a silent volume.
     */
    public float getRemixVolume(int index) {
        LocalAudioFileRemixer remixer = mRemixer;
        if (null == remixer) return 0;
        return remixer.getRemixVolume(index);
    }
    /**
     * The event is reported even when no remixer is installed; it is then marked failed because
     * ret stays false.
     */
    public boolean loadRemix(String url, int index) {
        boolean ret = false;
        LocalAudioFileRemixer remixer = mRemixer;
        if (remixer != null)
            ret = remixer.loadRemix(url, index);
        EventReporter.EventBuilder builder = EventReporter.getInstance().newEvent(EventReporter.EventCategory.PUSH)
                .setAction("loadRemix").addParam("index", "" + index);
        if (!ret)
            builder.markFailed();
        builder.build().report();
        return ret;
    }
    public boolean pauseRemix(int index) {
        boolean ret = false;
        LocalAudioFileRemixer remixer = mRemixer;
        if (remixer != null)
            ret = remixer.pauseRemix(index);
        EventReporter.EventBuilder builder = EventReporter.getInstance().newEvent(EventReporter.EventCategory.PUSH)
                .setAction("pauseRemix").addParam("index", "" + index);
        if (!ret)
            builder.markFailed();
        builder.build().report();
        return ret;
    }
    /**
     * The event uses its own names for the arguments: loopCount as "number", remixOnly as "bPush"
     * and progress as "startPos".
     */
    public boolean playRemix(int index, int loopCount, boolean remixOnly, int progress) {
        boolean ret = false;
        LocalAudioFileRemixer remixer = mRemixer;
        if (remixer != null)
            ret = remixer.playRemix(index, loopCount, remixOnly, progress);
        EventReporter.EventBuilder builder = EventReporter.getInstance().newEvent(EventReporter.EventCategory.PUSH)
                .setAction("playRemix").addParam("index", "" + index)
                .addParam("number", "" + loopCount).addParam("bPush", "" +remixOnly).addParam("startPos", "" + progress);
        if (!ret)
            builder.markFailed();
        builder.build().report();
        return ret;
    }
    public boolean resumeRemix(int index) {
        boolean ret = false;
        LocalAudioFileRemixer remixer = mRemixer;
        if (remixer != null)
            ret = remixer.resumeRemix(index);
        EventReporter.EventBuilder builder = EventReporter.getInstance().newEvent(EventReporter.EventCategory.PUSH)
                .setAction("resumeRemix").addParam("index", "" + index);
        if (!ret)
            builder.markFailed();
        builder.build().report();
        return ret;
    }
    /**
     * Package-private, so only SDK code in this package installs or clears the remixer.
     */
    void setInternalRemixer(LocalAudioFileRemixer remixer) {
        synchronized (mRemixerLock) {
            if (null != remixer) {
                mRemixer = remixer;
                // The callback is attached each time a non-null remixer is installed, tying that
                // remixer's file-end events to this manager.
                mRemixer.setRemixListener(new LocalAudioFileRemixer.PlayingFileCallback() {
                    @Override
                    public void onPlayingFileEnd(int index) {
                        // The listener is read when the file ends, not when the remixer is
                        // installed, so setRemixListener works before or after setInternalRemixer;
                        // with no listener set, nothing is reported either.
                        RemixListener listener = WSRTCRemixManager.this.mRemixListener;
                        if (null != listener) {
                            EventReporter.getInstance().newEvent(EventReporter.EventCategory.PUSH)
                                    .setAction("remixFinished").addParam("index", "" + index).build().report();
                            listener.onRemixFinished(index);
                        }
                    }
                });
            } else {
                if (null != mRemixer) {
                    // The callback is detached before the field is cleared, so the outgoing
                    // remixer stops delivering file-end events here.
                    mRemixer.setRemixListener(null);
                }
                mRemixer = remixer;
            }
        }
    }
    /**
     * Replaces any earlier listener; passing null stops forwarding of file-end events.
     */
    public void setRemixListener(RemixListener listener)
    {
        mRemixListener = listener;
    }

    /**
     * Unlike the other control calls, this one reports no event.
     */
    public boolean setRemixVolume(int index, float volume) {
        LocalAudioFileRemixer remixer = mRemixer;
        if (remixer == null) return false;
        return remixer.setRemixVolume(index, volume);
    }
    /**
     * Same pattern as the other control calls: false and a failed event when no remixer is
     * installed.
     */
    public boolean stopRemix(int index) {
        boolean ret = false;
        LocalAudioFileRemixer remixer = mRemixer;
        if (remixer != null)
            ret = remixer.stopRemix(index);
        EventReporter.EventBuilder builder = EventReporter.getInstance().newEvent(EventReporter.EventCategory.PUSH)
                .setAction("stopRemix").addParam("index", "" + index);
        if (!ret)
            builder.markFailed();
        builder.build().report();
        return ret;
    }
    /**
     * Same pattern: the event is always reported and marked failed on a false result.
     */
    public boolean unloadRemix(int index) {
        boolean ret = false;
        LocalAudioFileRemixer remixer = mRemixer;
        if (remixer != null)
            ret = remixer.unloadRemix(index);
        EventReporter.EventBuilder builder = EventReporter.getInstance().newEvent(EventReporter.EventCategory.PUSH)
                .setAction("unloadRemix").addParam("index", "" + index);
        if (!ret)
            builder.markFailed();
        builder.build().report();
        return ret;
    }
}
