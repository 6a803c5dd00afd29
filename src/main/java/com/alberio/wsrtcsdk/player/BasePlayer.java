/*
 * Shows a media player's display surface in place of a caller-supplied placeholder View, and plays
 * one URL at a time. startPlay checks its inputs. loadView then initializes the player and adds
 * its display to the placeholder's parent on the main thread, blocking the caller on a latch until
 * that work finishes. The placeholder is hidden once the player reports it is prepared. stopPlay
 * stops the player, and unloadView removes the display, releases the player and shows the
 * placeholder again. The view field carries the placeholder between these steps, and the
 * synchronized public methods keep a start and a stop from interleaving.
 */
package com.alberio.wsrtcsdk.player;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.alberio.wsrtcsdk.sdk.common.WSMediaPlayer;
import com.alberio.wsrtcsdk.utils.ALog;

import java.util.concurrent.CountDownLatch;

public class BasePlayer {
    WSMediaPlayer player = null;
    /**
     * The placeholder currently covered by the player's display. loadView sets it after the player
     * is initialized and unloadView clears it.
     */
    View view = null;

    public interface PlayerListener {
        void onPrepared(BasePlayer player);
        void onError(BasePlayer player, int type, int code);
    }

    private BasePlayer(WSMediaPlayer player) {
        this.player = player;
    }

    public static BasePlayer create(WSMediaPlayer player) {
        return new BasePlayer(player);
    }

    private void loadView(final View view, String url) {
        // The latch lets the calling thread wait until the main-thread task has run, and the
        // one-element array carries a failure out of the runnable.
        final CountDownLatch latch = new CountDownLatch(1);
        final IllegalArgumentException[] error = {null};
        Runnable load = new Runnable() {
            @Override
            public void run() {
                ALog.i("BasePlayer", "loadView ... ");
                view.getContext();
                ViewGroup parent = (ViewGroup) view.getParent();
                ViewGroup.LayoutParams lp = view.getLayoutParams();

                // A view without a parent or layout params gives no place to insert the display
                // beside it, so loading stops before the player is initialized.
                if (parent == null || lp == null) {
                    // Thrown below on the caller's thread, not on the main looper
                    error[0] = new IllegalArgumentException("load IjkVideoView error:View must added in view tree, must has parent and layoutParams");
                    latch.countDown();
                    return;
                }

                if (player != null) {
                    player.init(view.getContext());

                    FrameLayout surface = player.getDisplay();
                    ALog.i("BasePlayer", "loadView ... " + surface);

                    if (surface != null) {
                        // The display takes the placeholder's own layout params and is added to
                        // the same parent, after its existing children.
                        parent.addView(surface, lp);
                    }
                    BasePlayer.this.view = view;
                }
                // Counted down on the normal paths, including a null player, so the waiting caller
                // is released.
                latch.countDown();
            }
        };
        // On the main thread itself the task runs at once: posted, it would wait behind the latch.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            load.run();
        } else {
            new Handler(Looper.getMainLooper()).post(load);
        }

        try {
            latch.await();
        } catch (InterruptedException e) {
            ALog.e("BasePlayer", e.getMessage());
        }
        if (error[0] != null) {
            throw error[0];
        }
    }

    private void unloadView() {
        final CountDownLatch latch = new CountDownLatch(1);

        // With no display, or one not attached to a parent, the method returns before releasing
        // the player or restoring the placeholder.
        FrameLayout surface = player.getDisplay();
        if (surface == null) {
            return;
        }
        final ViewGroup parent = (ViewGroup) surface.getParent();
        if (parent == null) {
            return;
        }

        Runnable unload = new Runnable() {
            @Override
            public void run() {
                ALog.i("BasePlayer", "unloadView ... ");

                parent.removeView(surface);
                player.release();
                if (BasePlayer.this.view != null) {
                    // Undoes the GONE set when the player became prepared, so the placeholder
                    // reappears where the display was.
                    BasePlayer.this.view.setVisibility(View.VISIBLE);
                    BasePlayer.this.view = null;
                }
                latch.countDown();
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            unload.run();
        } else {
            new Handler(Looper.getMainLooper()).post(unload);
        }

        try {
            latch.await();
        } catch (InterruptedException e) {
            ALog.e("BasePlayer", e.getMessage());
        }
    }

    public synchronized void stopPlay() {
        ALog.i("BasePlayer", "stopPlay ...");

        if (player != null) {
            player.stop();
            unloadView();
        }
    }

    public synchronized void startPlay(String url, final View view, final PlayerListener listener) {
        ALog.i("BasePlayer", "startPlay " + url);
        if (view == null) {
            ALog.e("BasePlayer", "Invalid view !");
            return;
        }
        if (url == null) {
            ALog.e("BasePlayer", "Invalid pull url");
            return;
        }
        if (player == null) {
            ALog.e("BasePlayer", "Invalid media player");
            return;
        }
        // A non-null display is taken to mean an earlier start is still attached, so another start
        // is refused while it stays.
        if (player.getDisplay() != null) {
            ALog.e("BasePlayer", "Already play");
            return;
        }

        loadView(view, url);
        // The media listener is set after the display is in place and before start, so callbacks
        // from start reach it. With a null listener the placeholder is never hidden.
        if (listener != null) {
            player.setMediaListener(new WSMediaPlayer.MediaListener() {
                @Override
                public void onPrepared(WSMediaPlayer mp) {
                    // The visibility change is posted to the main looper, while
                    // listener.onPrepared runs directly on the callback's thread and can run
                    // before the placeholder is hidden.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (BasePlayer.this.view != null) {
                                BasePlayer.this.view.setVisibility(View.GONE);
                            }
                        }
                    });
                    listener.onPrepared(BasePlayer.this);
                }

                @Override
                public void onError(WSMediaPlayer mp, int what, int extra) {
                    listener.onError(BasePlayer.this, what, extra);
                }
            });
        }

        player.start(url);
    }

    public synchronized View getView() {
        return view;
    }

}
