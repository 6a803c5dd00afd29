package com.alberio.wsrtcsdk.sdk.common;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * This class is used to play the RTC protocol (wsrtc://) streaming.
 */
public class WSMediaPlayer {

    private static final String TAG = "WSMediaPlayer";

    /**
     * Set MediaListener while used to receive player callbacks.
     *
     */
    public interface MediaListener {

        /**
         * Called after playback preparation completed.
         *
         * @param mp WSMediaPlayer object.
         */
        void onPrepared(WSMediaPlayer mp);

        /**
         * called when an error occurs during playback.
         *
         * @param mp    WSMediaPlayer object.
         * @param type  Error type reported.
         * @param error Error code.
         */
        void onError(WSMediaPlayer mp, int type, int error);
    }

    /**
     * The field is protected so that subclasses can fire onPrepared and onError. It stays null
     * until setMediaListener is called, so callers must null-check it before invoking.
     */
    protected MediaListener mMediaListener = null;


    /**
     * Initialize to create a view for playback.
     *
     * @param context context
     */
    public void init(Context context) {
    }


    /**
     * Set callback Listener.
     *
     * @param mediaListener MediaListener
     */
    public void setMediaListener(MediaListener mediaListener) {
        // Passing null removes the current listener. A new call replaces the previous listener
        // rather than adding a second one.
        this.mMediaListener = mediaListener;

    }


    /**
     * Start playing.
     *
     * @param url wsrtc url.
     */
    public void start(String url) {
    }


    /**
     * Stop playing.
     */
    public void stop() {
    }


    /**
     * Release resources.
     */
    public void release() {
    }


    /**
     * Returns the view used for playback. You can add it to your layout.
     *
     * @return FrameLayout
     */
    public FrameLayout getDisplay() {
        // This base class never creates a view, so callers adding the display to a layout must
        // handle a null result.
        return null;
    }


}
