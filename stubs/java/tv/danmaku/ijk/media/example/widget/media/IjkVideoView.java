// Stands in for ijkplayer's IjkVideoView (tv.danmaku.ijk, a native video player no registry serves): decodes and draws nothing.
package tv.danmaku.ijk.media.example.widget.media;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.FrameLayout;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * A plain player view: start() reports prepared, on the main thread, for a URI with a scheme and
 * a host, and an error for an empty or malformed one. Stopping drops a report not yet given.
 */
public class IjkVideoView extends FrameLayout {
    private static final int MEDIA_ERROR_UNKNOWN = 1;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final IMediaPlayer mMediaPlayer = new IMediaPlayer() {
    };
    private Uri mUri;
    private int mAspectRatio;
    private IMediaPlayer.OnPreparedListener mOnPreparedListener;
    private IMediaPlayer.OnCompletionListener mOnCompletionListener;
    private IMediaPlayer.OnErrorListener mOnErrorListener;
    private IMediaPlayer.OnInfoListener mOnInfoListener;

    public IjkVideoView(Context context) {
        super(context);
    }

    public void setAspectRatio(int aspectRatio) {
        mAspectRatio = aspectRatio;
    }

    public void setVideoURI(Uri uri) {
        mUri = uri;
    }

    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener l) {
        mOnPreparedListener = l;
    }

    /**
     * Never called here, unlike ijkplayer, which calls it at the end of playback; the info
     * listener likewise.
     */
    public void setOnCompletionListener(IMediaPlayer.OnCompletionListener l) {
        mOnCompletionListener = l;
    }

    public void setOnErrorListener(IMediaPlayer.OnErrorListener l) {
        mOnErrorListener = l;
    }

    public void setOnInfoListener(IMediaPlayer.OnInfoListener l) {
        mOnInfoListener = l;
    }

    public void start() {
        final boolean playable = mUri != null && !TextUtils.isEmpty(mUri.getScheme())
                && !TextUtils.isEmpty(mUri.getHost());
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (playable) {
                    if (mOnPreparedListener != null) {
                        mOnPreparedListener.onPrepared(mMediaPlayer);
                    }
                } else if (mOnErrorListener != null) {
                    mOnErrorListener.onError(mMediaPlayer, MEDIA_ERROR_UNKNOWN, 0);
                }
            }
        });
    }

    public void stopPlayback() {
        mHandler.removeCallbacksAndMessages(null);
    }

    public void release(boolean clearTargetState) {
        mHandler.removeCallbacksAndMessages(null);
        if (clearTargetState) {
            mUri = null;
        }
    }

    /**
     * Empty here, unlike ijkplayer, which stops its background playback.
     */
    public void stopBackgroundPlay() {
    }
}
