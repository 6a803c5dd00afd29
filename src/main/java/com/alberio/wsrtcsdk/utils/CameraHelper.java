/*
 * Camera geometry helpers for the android.hardware.Camera API: the rotation that shows the preview
 * upright, and a touch-focus rectangle in the -1000..1000 area space, turned to match the current
 * display rotation.
 */
package com.alberio.wsrtcsdk.utils;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

public class CameraHelper {
    private static int clampValue(int value, int min, int max) {
        if (value > max) {
            return max;
        }
        if (value < min) {
            return min;
        }
        return value;
    }
    public static int getCameraDisplayOrientation(Context context, int cameraId){
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        int rotation = display.getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0: degrees = 0; break;
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }

        // Front cameras are mirrored, so sensor and display angles add; back cameras subtract.
        // Example: a back camera at 90 with the display at 90 gives (90 - 90 + 360) % 360 = 0, and
        // the +360 keeps the result non-negative because Java % keeps the sign of its left
        // operand.
        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360;
        } else {  // back-facing
            result = (info.orientation - degrees + 360) % 360;
        }

        return result;
    }

    /**
     * relateX and relateY run from 0 to 1 and relateSize scales a 200-unit square. The centre is
     * clamped so the square stays inside ±1000: with relateSize 1 the offset is 100, so relateX
     * 1.0 maps to 1000, is clamped to 900, and the square spans 800..1000.
     */
    public static Rect getTouchFocusRect(Context context, float relateX, float relateY, float relateSize) {
        int size = Float.valueOf(200 * relateSize).intValue();
        int sizeOffset = size / 2;
        int max = 1000 - sizeOffset;
        int min = sizeOffset - 1000;
        int x = clampValue((int) (relateX * 2000 - 1000), min, max);
        int y = clampValue((int) (relateY * 2000 - 1000), min, max);
        RectF rectF = new RectF(x - sizeOffset, y - sizeOffset, x + sizeOffset, y + sizeOffset);
        return toDisplayRect(context, rectF);
    }

    private static Rect toDisplayRect(Context context, RectF rectF) {
        Matrix matrix = new Matrix();
        WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        int rotation = display.getRotation();
        // The display rotation picks a turn about the origin, with 270 as the fallback. Rounding
        // absorbs float error: at 270 the corners (800,-100) and (1000,100) map to the rect
        // -100,-1000,100,-800.
        int degrees = 270;
        switch (rotation) {
            case Surface.ROTATION_0: degrees = 270; break;
            case Surface.ROTATION_90: degrees = 0; break;
            case Surface.ROTATION_180: degrees = 90; break;
            case Surface.ROTATION_270: degrees = 180; break;
        }
        matrix.postRotate(degrees);
        RectF dst = new RectF(rectF);
        matrix.mapRect(dst);
        return new Rect(Math.round(dst.left), Math.round(dst.top), Math.round(dst.right), Math.round(dst.bottom));
    }
}
