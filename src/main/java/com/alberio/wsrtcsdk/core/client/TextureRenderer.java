/*
 * Draws WebRTC I420 frames onto a TextureView's canvas in software. Each renderFrame call holds
 * the lock that the setters and release also take. Under it, the Y, U and V planes are converted
 * into an ARGB bitmap, which is reused while the frame size holds. The bitmap is then drawn
 * through a matrix built from the current scaling type, the mirror flag and the frame's rotation.
 * Nothing is drawn until init has run or after release, but every frame is still returned.
 */
package com.alberio.wsrtcsdk.core.client;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.TextureView;

import com.alberio.wsrtcsdk.utils.render.AudioSink;

import java.nio.ByteBuffer;

import org.webrtc.EglBase;
import org.webrtc.RendererCommon;
import org.webrtc.VideoRenderer;

/**
 * The TextureView twin of SurfaceViewRenderer: takes the frames of a video track and shows them
 * on the view's surface, scaled (fit, fill or balanced), rotated and optionally mirrored. I420
 * frames are drawn through the view's canvas; a texture frame is handed back untouched, since
 * this renderer keeps no GL context of its own.
 */
public class TextureRenderer extends TextureView implements VideoRenderer.Callbacks {
    /**
     * Guards every field below, so a frame is never converted or drawn while init, release or a
     * setter is changing them.
     */
    private final Object lock = new Object();
    private RendererCommon.RendererEvents rendererEvents;
    private AudioSink drawer;
    private RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_BALANCED;
    private boolean mirror;
    private boolean initialized;
    /**
     * Reused across frames and replaced only when a frame's width or height differs from it; argb
     * is its pixel staging array of width*height ints.
     */
    private Bitmap bitmap;
    private int[] argb;

    public TextureRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Delegates with the plain EGL config and a null drawer.
     */
    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        init(sharedContext, rendererEvents, EglBase.CONFIG_PLAIN, null);
    }

    /**
     * Only stores the events listener and drawer and marks the renderer ready; until this runs,
     * renderFrame draws nothing.
     */
    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents,
                     int[] configAttributes, AudioSink drawer) {
        synchronized (lock) {
            this.rendererEvents = rendererEvents;
            this.drawer = drawer;
            this.initialized = true;
        }
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {
        synchronized (lock) {
            this.scalingType = scalingType;
        }
    }

    public void setMirror(boolean mirror) {
        synchronized (lock) {
            this.mirror = mirror;
        }
    }

    /**
     * After this, renderFrame stops drawing until init runs again; recycling inside the lock means
     * a frame being drawn can't be using the bitmap at that moment.
     */
    public void release() {
        synchronized (lock) {
            initialized = false;
            drawer = null;
            rendererEvents = null;
            if (bitmap != null) {
                bitmap.recycle();
                bitmap = null;
            }
            argb = null;
        }
    }

    @Override
    public void renderFrame(VideoRenderer.I420Frame frame) {
        synchronized (lock) {
            // Texture frames (yuvFrame false) and frames arriving while the surface isn't
            // available are skipped, but still returned below.
            if (initialized && frame.yuvFrame && isAvailable()) {
                drawI420(frame);
            }
        }
        // Called outside the lock and on every path, so each frame given to the renderer is handed
        // back once whether or not it was drawn.
        VideoRenderer.renderFrameDone(frame);
    }

    private void drawI420(VideoRenderer.I420Frame frame) {
        int w = frame.width;
        int h = frame.height;
        // A size change, e.g. 640x480 to 1280x720, replaces both the bitmap and the array, now
        // 921600 ints.
        if (bitmap == null || bitmap.getWidth() != w || bitmap.getHeight() != h) {
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            argb = new int[w * h];
        }
        ByteBuffer yPlane = frame.yuvPlanes[0];
        ByteBuffer uPlane = frame.yuvPlanes[1];
        ByteBuffer vPlane = frame.yuvPlanes[2];
        // Chroma planes are half size in each direction, rounded up: a 641-wide frame has 321
        // chroma samples per row.
        int chromaWidth = (w + 1) / 2;
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                // Reads the planes as tightly packed, with a row stride equal to the width; & 0xff
                // turns the signed byte into 0..255.
                int y = yPlane.get(row * w + col) & 0xff;
                // Each chroma sample covers a 2x2 block of luma pixels, so row and column are
                // halved.
                int c = (row / 2) * chromaWidth + col / 2;
                int u = (uPlane.get(c) & 0xff) - 128;
                int v = (vPlane.get(c) & 0xff) - 128;
                // Full-range BT.601 conversion; for y=128, u=0, v=64 this gives red 128+89=217,
                // green 128-45=83, blue 128.
                int r = clamp(y + (int) (1.402f * v));
                int g = clamp(y - (int) (0.344f * u + 0.714f * v));
                int b = clamp(y + (int) (1.772f * u));
                argb[row * w + col] = Color.rgb(r, g, b);
            }
        }
        bitmap.setPixels(argb, 0, w, 0, 0, w, h);

        // lockCanvas gives null when the surface can't be drawn on; then the converted bitmap is
        // kept and nothing is posted.
        Canvas canvas = lockCanvas();
        if (canvas == null) {
            return;
        }
        try {
            // Cleared to black first so the bars left by fit or balanced scaling don't show the
            // previous frame.
            canvas.drawColor(Color.BLACK);
            canvas.drawBitmap(bitmap, layoutMatrix(w, h, frame.rotationDegree, canvas.getWidth(), canvas.getHeight()), null);
        } finally {
            unlockCanvasAndPost(canvas);
        }
    }

    /**
     * Maps the frame's centre to the view's centre. For a 640x480 frame at 90 degrees in a
     * 1080x1920 view, the rotated size is 480x640, fit is min(2.25, 3.0)=2.25, fill is 3.0 and
     * balanced is 2.625.
     */
    private Matrix layoutMatrix(int frameWidth, int frameHeight, int rotation, int viewWidth, int viewHeight) {
        boolean swap = rotation % 180 != 0;
        float rotatedWidth = swap ? frameHeight : frameWidth;
        float rotatedHeight = swap ? frameWidth : frameHeight;
        float fit = Math.min(viewWidth / rotatedWidth, viewHeight / rotatedHeight);
        float fill = Math.max(viewWidth / rotatedWidth, viewHeight / rotatedHeight);
        float scale = scalingType == RendererCommon.ScalingType.SCALE_ASPECT_FIT ? fit
                : scalingType == RendererCommon.ScalingType.SCALE_ASPECT_FILL ? fill : (fit + fill) / 2;
        Matrix m = new Matrix();
        // Steps apply in order: centre on the origin, rotate, scale (negating x to mirror), then
        // move to the view centre; rotating before scaling lets one scale factor suit the rotated
        // size.
        m.postTranslate(-frameWidth / 2f, -frameHeight / 2f);
        m.postRotate(rotation);
        m.postScale(mirror ? -scale : scale, scale);
        m.postTranslate(viewWidth / 2f, viewHeight / 2f);
        return m;
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : (value > 255 ? 255 : value);
    }
}
