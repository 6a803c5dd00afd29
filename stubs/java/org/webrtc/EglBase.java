// Stands in for the native WebRTC engine (org.webrtc): written from the calls of this project, no native code.
package org.webrtc;

import android.opengl.EGL14;

/** No GL here: an EglBase only holds the context it was made with. */
public abstract class EglBase {
    public static class Context {
        protected Context() {
        }
    }

    public static final int[] CONFIG_PLAIN = {
            EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_NONE};
    public static final int[] CONFIG_RGBA = {
            EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_NONE};

    public static EglBase create(Context sharedContext) {
        // Always an EglBase14 here; WebRTC can fall back to EglBase10.
        return new EglBase14(sharedContext instanceof EglBase14.Context ? (EglBase14.Context) sharedContext : null, CONFIG_PLAIN);
    }

    public abstract Context getEglBaseContext();

    public abstract void release();
}
