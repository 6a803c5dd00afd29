/*
 * onDraw rebuilds a circular clip path each frame from the current size, clips the canvas and lets
 * ImageView draw inside it.
 */
package com.ixtavex.zhdj.wsrtc.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.widget.ImageView;

/**
 * An ImageView whose picture is drawn inside the largest circle that fits the view.
 */
public class CircleImageView extends ImageView {
    private final Path mClipPath = new Path();

    public CircleImageView(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        // The path is reused across draws, so it is cleared first; otherwise each frame would add
        // another circle.
        mClipPath.reset();
        // For example, a 200 by 100 view gives centre (100, 50) and radius 50.
        mClipPath.addCircle(width / 2f, height / 2f, Math.min(width, height) / 2f, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(mClipPath);
        super.onDraw(canvas);
        canvas.restore();
    }
}
