/*
 * Adapts a view so that it can receive WebRTC video frames and renderer settings. The constructor
 * accepts either a WSSurfaceView or a WSTextureView, stores the matching field and records which
 * kind it is. Every other method forwards to that one view. With a null view, every method does
 * nothing, and any other view type is rejected with an exception.
 */
package com.alberio.wsrtcsdk.client;

import android.view.View;

import com.alberio.wsrtcsdk.sdk.common.WSSurfaceView;
import com.alberio.wsrtcsdk.sdk.common.WSTextureView;
import com.alberio.wsrtcsdk.utils.report.EventReporter;
import com.alberio.wsrtcsdk.utils.render.AudioSink;

import org.webrtc.EglBase;
import org.webrtc.RendererCommon;
import org.webrtc.VideoRenderer;

public class VideoViewRenderer implements VideoRenderer.Callbacks {
    /**
     * True only when a WSTextureView was given. For a non-null view, exactly one of the two view
     * fields is set.
     */
    private boolean useTexture;
    private WSSurfaceView surfaceView;
    private WSTextureView textureView;

    /**
     * A null view returns before any event is reported, leaving both fields null.
     */
    public VideoViewRenderer(View videoView) {
        if (videoView == null) {
            return;
        }
        if (videoView instanceof WSSurfaceView) {
            surfaceView = (WSSurfaceView) videoView;
        } else if (videoView instanceof WSTextureView) {
            textureView = (WSTextureView) videoView;
            useTexture = true;
        } else {
            throw new IllegalArgumentException("view must be WSSurfaceView or WSTextureView");
        }

        // Reported only for an accepted view, with the flag showing whether the texture view was
        // chosen.
        EventReporter.getInstance().newEvent(EventReporter.EventCategory.PREVIEW)
                .message("WSTextureView预览")
                .param("enableTextureView", "" + useTexture)
                .build()
                .report();
    }

    public void release() {
        if (surfaceView == null && textureView == null) {
            return;
        }
        if (useTexture) {
            textureView.release();
        } else {
            surfaceView.release();
        }
    }

    public void setCameraProxy(CameraProxy cameraProxy) {
        if (surfaceView == null && textureView == null) {
            return;
        }
        if (useTexture) {
            textureView.setCameraProxy(cameraProxy);
        } else {
            surfaceView.setCameraProxy(cameraProxy);
        }
    }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        if (surfaceView == null && textureView == null) {
            return;
        }
        if (useTexture) {
            textureView.init(sharedContext, rendererEvents);
        } else {
            surfaceView.init(sharedContext, rendererEvents);
        }
    }

    /**
     * Same as the two-argument init, but also passes EGL config attributes and the audio sink to
     * the view.
     */
    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents, int[] configAttributes, AudioSink audioSink) {
        if (surfaceView == null && textureView == null) {
            return;
        }
        if (useTexture) {
            textureView.init(sharedContext, rendererEvents, configAttributes, audioSink);
        } else {
            surfaceView.init(sharedContext, rendererEvents, configAttributes, audioSink);
        }
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {
        if (surfaceView == null && textureView == null) {
            return;
        }
        if (useTexture) {
            textureView.setScalingType(scalingType);
        } else {
            surfaceView.setScalingType(scalingType);
        }
    }

    public void setMirror(boolean mirror) {
        if (surfaceView == null && textureView == null) {
            return;
        }
        if (useTexture) {
            textureView.setMirror(mirror);
        } else {
            surfaceView.setMirror(mirror);
        }
        // The mirror event is reported only when a view exists, because the early return skips it
        // otherwise.
        EventReporter.getInstance().newEvent(EventReporter.EventCategory.PREVIEW).api("setPreviewMirror").param("mirror", "" + mirror).build().report();
    }

    public void setCameraManualFocusMode(boolean isManualFocusModeEnabled) {
        if (surfaceView == null && textureView == null) {
            return;
        }
        if (useTexture) {
            textureView.setCameraManualFocusMode(isManualFocusModeEnabled);
        } else {
            surfaceView.setCameraManualFocusMode(isManualFocusModeEnabled);
        }
    }

    /**
     * Frames are dropped silently when no view was given.
     */
    @Override
    public void renderFrame(VideoRenderer.I420Frame frame) {
        if (surfaceView == null && textureView == null) {
            return;
        }
        if (useTexture) {
            textureView.renderFrame(frame);
        } else {
            surfaceView.renderFrame(frame);
        }
    }
}
