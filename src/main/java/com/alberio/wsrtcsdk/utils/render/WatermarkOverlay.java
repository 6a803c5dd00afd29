/*
 * Paints an optional text watermark and an optional timestamp into a cached bitmap sized to the
 * frame. The show and hide methods record their settings, then under the lock wipe the cached
 * bitmap and flip the enabled flags, so the next drawOverlay repaints from scratch. drawOverlay
 * creates the cache lazily and rebuilds the bitmap when the size changes. It paints only what is
 * enabled and not yet drawn.
 */
package com.alberio.wsrtcsdk.utils.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import java.text.SimpleDateFormat;
import java.util.Date;

public class WatermarkOverlay {
    
    private String text;
    private float textSize;
    private float textAlpha;
    private float textX;
    private float textY;
    
    private boolean textEnabled;
    
    private boolean dateEnabled;
    private float dateX;
    private float dateY;
    private float dateSize;
    private int dateColor;
    
    /**
     * Created by the first drawOverlay that has something to show. Until then it is null, so the
     * show and hide methods skip clearing.
     */
    private OverlayCanvas canvasState;
    private Object lock = new Object();

    // Utilities
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private Context context;

    /**
     * A bitmap plus flags that tell drawOverlay which items it still has to paint. A clear resets
     * both flags.
     */
    static class OverlayCanvas {
        private Bitmap bitmap;
        private boolean textDrawn;
        private boolean dateDrawn;
        private boolean cleared;

        private void clearCanvas() {
            if (bitmap == null) {
                return ;
            }

            Canvas canvas = new Canvas(bitmap);
            Paint clearPaint = new Paint();
            clearPaint.setAntiAlias(true);
            clearPaint.setDither(true);
            clearPaint.setFilterBitmap(true);

            // CLEAR mode makes every pixel fully transparent, so both items are removed at once.
            clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            canvas.drawPaint(clearPaint);

            textDrawn = false;
            dateDrawn = false;

            cleared = true;
        }
    }

    public WatermarkOverlay(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("contex can't be null.");
        }
        
        this.context = context;
    }

    public void hideText() {
        synchronized (lock) {
            if (canvasState != null) {
                canvasState.clearCanvas();
            }
            textEnabled = false;
        }
    }
    
    /**
     * Position and size are in frame pixels, with y at the text baseline. color is a packed ARGB
     * int, and its alpha is used as given.
     */
    public void showDate(float x, float y, float size, int color) {
        this.dateX = x;
        this.dateY = y;
        this.dateSize = size;
        this.dateColor = color;
        
        synchronized (lock) {
            if (canvasState != null) {
                canvasState.clearCanvas();
            }
            dateEnabled = true;
        }
    }

    /**
     * alpha runs from 0 to 1 and is scaled to 0 to 255 when painted, e.g. 0.5 becomes 127.
     */
    public void showText(String text, float x, float y, float size, float alpha) {
        this.text = text;
        this.textX = x;
        this.textY = y;
        this.textSize = size;
        this.textAlpha = alpha;
        
        synchronized (lock) {
            if (canvasState != null) {
                canvasState.clearCanvas();
            }
            textEnabled = true;
        }
    }
    
    public void hideDate() {
        synchronized (lock) {
            if (canvasState != null) {
                canvasState.clearCanvas();
            }
            dateEnabled = false;
        }
    }

    /**
     * Paints the shown text and date (positions and sizes in pixels of the frame) into the cached
     * bitmap of the frame size and returns it, or null when neither is shown. The date is
     * repainted on every call, so the text is too.
     */
    public Bitmap drawOverlay(int width, int height) {
        synchronized (lock) {
            // With nothing to show, or a zero or negative size, this returns null without touching
            // the cache.
            if ((!textEnabled && !dateEnabled) || width <= 0 || height <= 0) {
                return null;
            }
            if (canvasState == null) {
                canvasState = new OverlayCanvas();
            }
            // A size change replaces the bitmap, which forces both items to be painted again.
            if (canvasState.bitmap == null || canvasState.bitmap.getWidth() != width
                    || canvasState.bitmap.getHeight() != height) {
                canvasState.bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                canvasState.textDrawn = false;
                canvasState.dateDrawn = false;
            } else if (dateEnabled) {
                canvasState.clearCanvas();
            }
            Canvas canvas = new Canvas(canvasState.bitmap);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // A null text paints nothing, even when text is enabled.
            if (textEnabled && !canvasState.textDrawn && text != null) {
                paint.setColor(Color.WHITE);
                paint.setAlpha((int) (textAlpha * 255));
                paint.setTextSize(textSize);
                canvas.drawText(text, textX, textY, paint);
                canvasState.textDrawn = true;
            }
            if (dateEnabled && !canvasState.dateDrawn) {
                // setColor replaces the alpha set for the text, so the date uses the alpha of its
                // own color.
                paint.setColor(dateColor);
                paint.setTextSize(dateSize);
                // Formats the current time in the default time zone with the pattern above.
                canvas.drawText(dateFormat.format(new Date()), dateX, dateY, paint);
                canvasState.dateDrawn = true;
            }
            canvasState.cleared = false;
            // The returned bitmap is the cached one, so later calls clear and repaint the same
            // object.
            return canvasState.bitmap;
        }
    }

}
