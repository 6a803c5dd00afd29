package com.alberio.wsrtcsdk.sdk.common;

import org.webrtc.CameraVideoCapturer;

/**
 * A camera capturer an app hands in (WSStreamManager.setCameraCapture) instead of the built-in
 * camera. Subclasses are built with a (Context, View) constructor and implement the capture and
 * camera controls; the stream manager tells them which camera to open before the push client
 * is created (1 front, 0 rear, as WSStreamConfig.cameraId).
 */
public abstract class WSCameraCapture implements CameraVideoCapturer {
    /**
     * The front camera (1) unless setCameraId is called first.
     */
    protected int cameraId = 1;

    public void setCameraId(int cameraId) {
        this.cameraId = cameraId;
    }
}
