// Stands in for the native WebRTC engine (org.webrtc): written from the calls of this project, no native code.
package org.webrtc;

import android.opengl.EGLContext;
import android.os.Build;
import android.view.Surface;

public class EglBase14 extends EglBase {
    public static class Context extends EglBase.Context {
        final EGLContext eglContext;

        public Context(EGLContext eglContext) {
            this.eglContext = eglContext;
        }
    }

    private final Context context;
    final int[] configAttributes;
    Surface surface;
    boolean current;
    boolean released;

    public EglBase14(Context sharedContext, int[] configAttributes) {
        // No EGL context is made; this one only wraps the shared context, where WebRTC creates a
        // new context sharing it.
        this.context = new Context(sharedContext == null ? null : sharedContext.eglContext);
        this.configAttributes = configAttributes;
    }

    public static boolean isEGL14Supported() {
        return Build.VERSION.SDK_INT >= 18;
    }

    @Override
    public Context getEglBaseContext() {
        return context;
    }

    public void createSurface(Surface surface) {
        this.surface = surface;
    }

    public void makeCurrent() {
        current = true;
    }

    public void swapBuffers() {
    }

    public void detachCurrent() {
        current = false;
    }

    @Override
    public void release() {
        surface = null;
        current = false;
        released = true;
    }
}
