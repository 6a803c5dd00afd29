package com.alberio.wsrtcsdk.client;

import android.graphics.Rect;

/**
 * Receives bounds and visibility changes; implementations decide how to react.
 */
public interface CameraProxy {
    void onBoundsChanged(Rect bounds);

    void onVisibilityChanged(boolean visible);
}
