package com.alberio.wsrtcsdk.utils.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import java.text.SimpleDateFormat;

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
    
    private OverlayCanvas canvasState;
    private Object lock = new Object();

    // Utilities
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private Context context;

    /**
     * Cached watermark bitmap plus flags. Clearing resets the drawn flags so the next draw
     * repaints the text and date.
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

            // CLEAR mode sets every pixel to fully transparent, which blank-fill drawing with an
            // ordinary paint would not do.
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
     * The position and style fields are written outside the lock. Only the canvas clear and the
     * enable flag are guarded.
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
     * Any visibility change clears the whole shared bitmap, so the text and the date must both be
     * redrawn afterwards.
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

}
