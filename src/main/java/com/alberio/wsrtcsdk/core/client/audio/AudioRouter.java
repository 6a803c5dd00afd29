/*
 * Switches a call's audio output between wired headset, speakerphone and earpiece. start saves the
 * current mode and speakerphone state, enters communication mode and listens for headset plug
 * broadcasts. start, each plug event and each setSpeakerphoneOn call run route, which applies the
 * device and tells the listener only when it changes. stop unregisters the receiver and restores
 * the saved state, so start and stop must be paired; a second start before stop only logs a
 * warning.
 */
package com.alberio.wsrtcsdk.core.client.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.alberio.wsrtcsdk.utils.ALog;

/**
 * Routes the call's audio through AudioManager: communication mode, the speaker or the earpiece,
 * and the wired headset whenever one is plugged in. The listener is told each device chosen.
 */
public class AudioRouter {
    private static final String TAG = "AudioRouter";

    public enum AudioDevice {
        SPEAKER_PHONE, EARPIECE, WIRED_HEADSET
    }

    public interface Listener {
        void onAudioDeviceChanged(AudioDevice device);
    }

    private final Context context;
    private final AudioManager audioManager;
    private Listener listener;
    private boolean started = false;
    /**
     * The caller's preferred output while no headset is plugged; the speaker by default.
     */
    private boolean speakerphoneOn = true;
    private boolean headsetPlugged = false;
    /**
     * Mode and speakerphone state as they were before start, put back by stop.
     */
    private int savedMode = AudioManager.MODE_NORMAL;
    private boolean savedSpeakerphoneOn = false;
    /**
     * Last device reported; null after construction and after stop, so the first route after start
     * always reports.
     */
    private AudioDevice device;

    private final BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The plug broadcast carries state 1 when plugged; any other value, or a missing
            // extra, counts as unplugged.
            headsetPlugged = intent.getIntExtra("state", 0) == 1;
            route();
        }
    };

    private AudioRouter(Context context) {
        this.context = context;
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public static AudioRouter create(Context context) {
        return new AudioRouter(context);
    }

    public synchronized void start(Listener listener) {
        if (started) {
            ALog.w(TAG, "AudioRouter is already started");
            return;
        }
        this.listener = listener;
        // Read before the mode change so stop can restore what was there.
        savedMode = audioManager.getMode();
        savedSpeakerphoneOn = audioManager.isSpeakerphoneOn();
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        headsetPlugged = audioManager.isWiredHeadsetOn();
        context.registerReceiver(headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        // Set only after the receiver is in place; route returns early while this is false.
        started = true;
        route();
    }

    public synchronized void stop() {
        if (!started) {
            return;
        }
        context.unregisterReceiver(headsetReceiver);
        // Restored in reverse of the order they were changed: start set the mode, then route set
        // the speaker.
        audioManager.setSpeakerphoneOn(savedSpeakerphoneOn);
        audioManager.setMode(savedMode);
        started = false;
        listener = null;
        // Cleared so the next start reports its first device again, even if it matches the last
        // one.
        device = null;
    }

    /** The choice between speaker and earpiece; a plugged headset still takes precedence. */
    public synchronized void setSpeakerphoneOn(boolean on) {
        speakerphoneOn = on;
        if (started) {
            route();
        }
    }

    public synchronized boolean isStarted() {
        return started;
    }

    private synchronized void route() {
        if (!started) {
            return;
        }
        AudioDevice next = headsetPlugged ? AudioDevice.WIRED_HEADSET
                : speakerphoneOn ? AudioDevice.SPEAKER_PHONE : AudioDevice.EARPIECE;
        // The speaker is switched off for both the headset and the earpiece; only SPEAKER_PHONE
        // turns it on.
        audioManager.setSpeakerphoneOn(next == AudioDevice.SPEAKER_PHONE);
        // Speakerphone is reapplied on every call, but the listener hears only of actual changes.
        if (next != device) {
            device = next;
            ALog.i(TAG, "audio device: " + next);
            if (listener != null) {
                listener.onAudioDeviceChanged(next);
            }
        }
    }
}
