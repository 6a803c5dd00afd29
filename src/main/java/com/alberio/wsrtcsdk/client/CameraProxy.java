package com.alberio.wsrtcsdk.client;

import android.graphics.Rect;

/**
 * Receives the touch gestures of a preview view: a focus area and zoom steps.
 */
public interface CameraProxy {
    void focus(Rect area);

    void zoom(boolean isZoomIn);
}
