// Stands in for the native WebRTC engine (org.webrtc): written from the calls of this project, no native code.
package org.webrtc;

import android.graphics.Rect;

public interface CameraVideoCapturer extends VideoCapturer {
    interface CameraSwitchHandler {
        void onCameraSwitchDone(boolean isFrontCamera);

        void onCameraSwitchError(String errorDescription);
    }

    interface CameraFlashModeSwitchHandler {
        void onCameraFlashModeSwitchDone(String flashMode);

        void onCameraFlashModeSwitchError(String errorDescription);
    }

    interface CameraFocusModeSwitchHandler {
        void onCameraFocusModeSwitchDone(String focusMode);

        void onCameraFocusModeSwitchError(String errorDescription);
    }

    interface CameraEventsHandler {
        void onCameraOpening(String cameraName);

        void onCameraDisconnected();

        void onCameraClosed();

        void onCameraError(String errorDescription);

        void onCameraFreezed(String errorDescription);

        void onFirstFrameAvailable();

        void onByteBufferFrameCaptured(byte[] data, int width, int height, int rotation, long timestamp);

        /** Returns the texture to encode. */
        int onTextureFrameCaptured(int width, int height, int targetWidth, int targetHeight, int oesTextureId,
                                   float[] transformMatrix, int rotation, long timestampNs, int sequenceNumber);
    }

    void switchCamera(CameraSwitchHandler handler);

    void switchCameraFlashMode(CameraFlashModeSwitchHandler handler);

    void switchCameraFocusMode(CameraFocusModeSwitchHandler handler);

    void handleFocusMetering(Rect area);

    void handleZoom(boolean isZoomIn);
}
