// Stands in for the native WebRTC engine (org.webrtc): written from the calls of this project, no native code.
package org.webrtc;

public class RendererCommon {
    /**
     * Empty here, unlike WebRTC's interface, which has onFirstFrameRendered and
     * onFrameResolutionChanged.
     */
    public interface RendererEvents {
    }

    public enum ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED }
}
