// Stands in for the native WebRTC engine (org.webrtc): written from the calls of this project, no native code.
package org.webrtc;

/** Lists one back and one front camera. */
public class Camera1Enumerator implements CameraEnumerator {
    static final String BACK = "Camera 0, Facing back";
    static final String FRONT = "Camera 1, Facing front";

    private final boolean captureToTexture;

    public Camera1Enumerator(boolean captureToTexture) {
        this.captureToTexture = captureToTexture;
    }

    @Override
    public String[] getDeviceNames() {
        // Two fixed names here; WebRTC lists the device's real cameras.
        return new String[]{BACK, FRONT};
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        return FRONT.equals(deviceName);
    }

    @Override
    public boolean isBackFacing(String deviceName) {
        return BACK.equals(deviceName);
    }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        if (!FRONT.equals(deviceName) && !BACK.equals(deviceName)) {
            return null;
        }
        return new Camera1Capturer(deviceName, eventsHandler, captureToTexture);
    }
}
