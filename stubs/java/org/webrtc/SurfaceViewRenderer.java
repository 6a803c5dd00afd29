// Stands in for the native WebRTC engine (org.webrtc): written from the calls of this project, no native code.
package org.webrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/** A SurfaceView that takes frames and keeps its settings; it draws nothing. */
public class SurfaceViewRenderer extends SurfaceView implements VideoRenderer.Callbacks {
    private EglBase.Context sharedContext;
    /**
     * This is kept but never called, unlike WebRTC, which reports the first frame and size changes
     * through it.
     */
    private RendererCommon.RendererEvents rendererEvents;
    private Object drawer;
    private RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_BALANCED;
    private boolean mirror;
    private boolean initialized;
    volatile long framesRendered;
    volatile int frameWidth;
    volatile int frameHeight;

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        init(sharedContext, rendererEvents, EglBase.CONFIG_PLAIN, null);
    }

    /** drawer: the drawer the caller hands in; kept, never drawn with. */
    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents,
                     int[] configAttributes, Object drawer) {
        this.sharedContext = sharedContext;
        this.rendererEvents = rendererEvents;
        this.drawer = drawer;
        this.initialized = true;
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {
        this.scalingType = scalingType;
    }

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    public void release() {
        initialized = false;
        drawer = null;
    }

    @Override
    public void renderFrame(VideoRenderer.I420Frame frame) {
        if (initialized) {
            framesRendered++;
            frameWidth = frame.width;
            frameHeight = frame.height;
        }
        VideoRenderer.renderFrameDone(frame);
    }
}
