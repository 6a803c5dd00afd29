/*
 * Implements the SDK's media player on top of an IjkVideoView that is also the display. init
 * creates the view; start posts the player setup and playback onto the main thread through a
 * Handler; stop cancels a setup that has not run yet and stops and releases playback on the
 * existing view; release cancels it too and drops both the view and the inherited listener. Player
 * errors and end of stream both reach the listener as onError, end of stream with what and extra
 * set to 0.
 */
package com.ixtavex.zhdj.wsrtc.manager;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.FrameLayout;

import com.alberio.wsrtcsdk.sdk.common.WSMediaPlayer;

import tv.danmaku.ijk.media.example.widget.media.IjkVideoView;
import tv.danmaku.ijk.media.player.IMediaPlayer;

public class PlayManager extends WSMediaPlayer {

    private static final String TAG = "PlayManager";

    /**
     * Null before init and after release; start must be called in between, because the posted task
     * uses the view without a null check.
     */
    private IjkVideoView mVideoView = null;
    // The setup task that start posts; stop and release drop it while it has not run yet.
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds only the most recently posted task, so removeCallbacks can cancel only that one.
     */
    private Runnable mStartTask = null;

    @Override
    public void init(Context context) {
        mVideoView = new IjkVideoView(context);
    }

    @Override
    public void release() {
        // Removing the pending task first keeps it from running against the view that is nulled
        // next.
        mHandler.removeCallbacks(mStartTask);
        mVideoView = null;
        mMediaListener = null;
    }

    @Override
    public void start(final String uri) {
        Log.i(TAG, "start uri "+uri);
        mHandler.post(mStartTask = new Runnable() {
            @Override
            public void run() {
                mVideoView.setAspectRatio(0);
                mVideoView.setVideoURI(Uri.parse(uri));
                mVideoView.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(IMediaPlayer iMediaPlayer, int what, int extra) {
                        Log.i(TAG, "onError ");
                        if (null != mMediaListener) {
                            mMediaListener.onError(PlayManager.this, what, extra);
                        }
                        return false;
                    }
                });
                mVideoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(IMediaPlayer iMediaPlayer) {
                        Log.i(TAG, "onPrepared ");
                        if (null != mMediaListener) {
                            mMediaListener.onPrepared(PlayManager.this);
                        }
                    }
                });
                mVideoView.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(IMediaPlayer iMediaPlayer) {
                        Log.i(TAG, "onCompletion ");
                        if (null != mMediaListener) {
                            mMediaListener.onError(PlayManager.this, 0, 0);
                        }
                    }
                });
                // Info events are only logged.
                mVideoView.setOnInfoListener(new IMediaPlayer.OnInfoListener() {
                    @Override
                    public boolean onInfo(IMediaPlayer iMediaPlayer, int what, int extra) {
                        Log.i(TAG, "onInfo " + what + ", " + extra);
                        return false;
                    }
                });
                // Listeners are attached before start so they are in place when playback begins.
                mVideoView.start();
            }
        });
    }

    @Override
    public void stop() {
        mHandler.removeCallbacks(mStartTask);
        if (null != mVideoView) {
            // Stops playback, releases the player and clears the listeners, but keeps the view
            // object, so getDisplay still returns it.
            mVideoView.stopPlayback();
            mVideoView.release(true);
            mVideoView.stopBackgroundPlay();
            mVideoView.setOnErrorListener(null);
            mVideoView.setOnPreparedListener(null);
            mVideoView.setOnCompletionListener(null);
            mVideoView.setOnInfoListener(null);
        }
    }

    @Override
    public FrameLayout getDisplay() {
        // The view itself is the display; this returns null before init and after release.
        return mVideoView;
    }
}
