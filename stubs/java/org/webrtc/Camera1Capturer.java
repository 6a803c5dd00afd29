// Stands in for the native WebRTC engine (org.webrtc): written from the calls of this project, no native code.
package org.webrtc;

import android.graphics.Rect;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/** The camera made by Camera1Enumerator: blank frames at the asked rate between startCapture and stopCapture. */
class Camera1Capturer implements CameraVideoCapturer {
    private static final int OES_TEXTURE_ID = 1;
    private static final float[] IDENTITY = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};

    private final CameraEventsHandler events;
    private final boolean captureToTexture;
    private volatile String deviceName;
    volatile VideoSource source;
    volatile int width;
    volatile int height;
    volatile int fps;
    private ScheduledFuture<?> frames;
    private boolean firstFrame;
    private int sequenceNumber;
    private String flashMode = "off";
    private String focusMode = "continuous-video";
    Rect focusArea;
    int zoomLevel;

    Camera1Capturer(String deviceName, CameraEventsHandler events, boolean captureToTexture) {
        this.deviceName = deviceName;
        this.events = events;
        this.captureToTexture = captureToTexture;
    }

    @Override
    public synchronized void startCapture(int width, int height, int framerate) {
        if (frames != null) {
            return;
        }
        this.width = width;
        this.height = height;
        this.fps = framerate;
        firstFrame = true;
        if (events != null) {
            events.onCameraOpening(deviceName);
        }
        frames = EngineThreads.timer.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                captureFrame();
            }
        }, 0, 1000 / Math.max(1, framerate), TimeUnit.MILLISECONDS);
    }

    private void captureFrame() {
        VideoSource target = source;
        int targetWidth = target != null ? target.frameWidth() : width;
        int targetHeight = target != null ? target.frameHeight() : height;
        if (firstFrame) {
            firstFrame = false;
            if (events != null) {
                events.onFirstFrameAvailable();
            }
        }
        long timestampNs = System.nanoTime();
        int texture = OES_TEXTURE_ID;
        if (events != null) {
            texture = events.onTextureFrameCaptured(width, height, targetWidth, targetHeight, OES_TEXTURE_ID,
                    IDENTITY, 0, timestampNs, sequenceNumber++);
        }
        VideoRenderer.I420Frame frame;
        if (captureToTexture) {
            frame = new VideoRenderer.I420Frame(targetWidth, targetHeight, 0, texture, IDENTITY);
        } else {
            if (events != null) {
                events.onByteBufferFrameCaptured(blankNv21(width, height), width, height, 0, timestampNs);
            }
            frame = VideoRenderer.I420Frame.blank(targetWidth, targetHeight);
        }
        if (target != null) {
            target.onFrame(frame, System.nanoTime() - timestampNs);
        }
    }

    private static byte[] blankNv21(int width, int height) {
        byte[] data = new byte[width * height * 3 / 2];
        for (int i = width * height; i < data.length; i++) {
            data[i] = (byte) 128;
        }
        return data;
    }

    @Override
    public void stopCapture() throws InterruptedException {
        synchronized (this) {
            if (frames == null) {
                return;
            }
            frames.cancel(false);
            frames = null;
        }
        if (events != null) {
            events.onCameraClosed();
        }
    }

    @Override
    public void dispose() {
        try {
            stopCapture();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void switchCamera(final CameraSwitchHandler handler) {
        // This stub only flips the device name between FRONT and BACK and always reports success,
        // even when capture is not running. WebRTC's camera capturer instead reports an error to
        // the handler when no capture session is open.
        deviceName = Camera1Enumerator.FRONT.equals(deviceName) ? Camera1Enumerator.BACK : Camera1Enumerator.FRONT;
        final boolean front = Camera1Enumerator.FRONT.equals(deviceName);
        EngineThreads.timer.execute(new Runnable() {
            @Override
            public void run() {
                if (handler != null) {
                    handler.onCameraSwitchDone(front);
                }
            }
        });
    }

    @Override
    public void switchCameraFlashMode(final CameraFlashModeSwitchHandler handler) {
        final String mode;
        synchronized (this) {
            flashMode = "off".equals(flashMode) ? "torch" : "off";
            mode = flashMode;
        }
        EngineThreads.timer.execute(new Runnable() {
            @Override
            public void run() {
                if (handler != null) {
                    handler.onCameraFlashModeSwitchDone(mode);
                }
            }
        });
    }

    @Override
    public void switchCameraFocusMode(final CameraFocusModeSwitchHandler handler) {
        final String mode;
        synchronized (this) {
            focusMode = "auto".equals(focusMode) ? "continuous-video" : "auto";
            mode = focusMode;
        }
        EngineThreads.timer.execute(new Runnable() {
            @Override
            public void run() {
                if (handler != null) {
                    handler.onCameraFocusModeSwitchDone(mode);
                }
            }
        });
    }

    @Override
    public synchronized void handleFocusMetering(Rect area) {
        focusArea = area;
    }

    @Override
    public synchronized void handleZoom(boolean isZoomIn) {
        zoomLevel = Math.max(0, zoomLevel + (isZoomIn ? 1 : -1));
    }
}
