/*
 * Wraps a single View set at construction and exposes it through one getter; it cannot be
 * replaced.
 */
package com.ixtavex.zhdj.wsrtc.object;

import android.view.View;

public class UserSurfaceView {
    private View surfaceView;

    public UserSurfaceView(View surfaceView) {
        this.surfaceView = surfaceView;
    }

    public View getSurfaceView() {
        return surfaceView;
    }
}
