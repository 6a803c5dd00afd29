/*
 * Turns video frames into I420 byte arrays that are handed to a FrameCallback with their pts.
 * Frames carrying YUV planes are copied, rotated when at 90 or 270 degrees, and delivered on the
 * calling thread. Texture frames are drawn on the caller's EGL context into outputTexture. A
 * message then passes the pts to a private render thread, which draws that texture into an
 * ImageReader surface, or reads it back as RGBA, and converts the result to I420. start must
 * precede texture frames, and stop ends the thread and frees GL objects.
 */
package com.alberio.wsrtcsdk.utils.render;

import android.graphics.PixelFormat;
import android.media.Image;
import android.media.ImageReader;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.view.Surface;

import com.alberio.wsrtcsdk.utils.ALog;
import com.alberio.wsrtcsdk.utils.gl.filter.GlFilter;
import com.alberio.wsrtcsdk.utils.gl.filter.Rotation;
import com.alberio.wsrtcsdk.utils.gl.filter.RotationUtil;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import org.webrtc.EglBase;
import org.webrtc.EglBase14;
import org.webrtc.LibYuvConvertor;
import org.webrtc.ThreadUtils;
import org.webrtc.VideoRenderer;

public class VideoFrameConverter implements Handler.Callback {

    private HandlerThread renderThread = null;
    private Handler handler = null;


    /**
     * Guards converting, which convertFrame sets on the caller's thread and handleMessage clears
     * on the render thread.
     */
    private final Object lock = new Object();
    /**
     * True from the draw of a texture frame until the render thread has handled it; while true,
     * new texture frames are dropped, not queued.
     */
    private boolean converting = false;

    public interface FrameCallback {
        void onData(byte[] bytes, int offset, int length, int width, int height, long pts);
    }


    private int cameraId = 1;

    private int width = 0;

    private int height = 0;
    /**
     * Full-resolution Y plus quarter-size U and V: 640x480 gives 307200*3/2 = 460800 bytes, and
     * rgbaSize at 4 bytes per pixel is 1228800.
     */
    private int frameSize = 0;
    private int rgbaSize = 0;


    /**
     * Context current on the caller's thread at the last texture frame; the render thread's EGL
     * surface and read-back renderer are built sharing it so they can reach outputTexture.
     */
    private EGLContext eglContext = null;

    private GlFilter filter = null;
    private float[] samplingMatrix = null; // of the texture frame being drawn

    /**
     * Written by convertFrame and read on the render thread; the busy flag stops a new frame from
     * overwriting it before that read.
     */
    private int outputTexture = -1;
    private long imagePts = 0; // pts of the frame drawn into the ImageReader
    /**
     * -1 matches no valid rotation, so the first texture frame always builds texCoordBuffer.
     */
    private int lastRotation = -1;
    private FloatBuffer vertexBuffer;
    private FloatBuffer texCoordBuffer;

    private static final float[] IDENTITY_MATRIX = new float[]{
            1, 0, 0, 0,
            0, 1, 0, 0,
            0, 0, 1, 0,
            0, 0, 0, 1};

    /**
     * Cleared for good when the ImageReader listener throws; from then on frames take the
     * read-back path.
     */
    private boolean useImageReader = true;
    private ImageReader imageReader = null;
    private Surface surface = null;
    private EglBase14 eglBase = null;
    private FilterRenderer2 drawer = null;
    private LibYuvConvertor yuvConverter = null;
    private ByteBuffer rgbaBuffer = null;

    private YuvConverter renderer = null;

    private FrameCallback callback = null;

    private RandomAccessFile dumpFile = null;

    public VideoFrameConverter(int cameraId, int inputWidth, int inputHeight, FrameCallback callback) {
        ALog.i("VideoRenderConverter", "VideoRenderConverter cameraId:" + cameraId + ", width:" + inputWidth + ", height:" + inputHeight);

        this.cameraId = cameraId;

        width = inputWidth;
        height = inputHeight;
        frameSize = (width * height) * 3 / 2;
        rgbaSize = (width * height) * 4;
        this.callback = callback;
    }

    private void renderFrame(int textureId, long pts) {
        // Use the ImageReader path while it works, otherwise read back through the matrix path
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && useImageReader) {
            imagePts = pts;
            renderWithImageReader(textureId, false);
        } else {
            renderWithMatrix(textureId, IDENTITY_MATRIX, pts, false);
        }
    }

    /**
     * First use creates a two-image RGBA ImageReader at the converter size, an EGL surface on it
     * sharing the caller's context, and a FilterRenderer2 given equal display and output sizes, so
     * it draws the unscaled quad. Later calls only make that surface current, unless the reader
     * size no longer matches; then the EGL surface, reader and Surface are released and the method
     * calls itself to rebuild them.
     */
    private void renderWithImageReader(int textureId, final boolean mirror) {
        if (imageReader == null) {
            imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
            surface = imageReader.getSurface();
            if (yuvConverter == null) {
                yuvConverter = new LibYuvConvertor();
            }

            // A null handler makes the listener run on the calling thread's looper, which is the
            // render thread here.
            imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
                @Override
                public void onImageAvailable(ImageReader reader) {
                    try {
                        Image image = imageReader.acquireNextImage();
                        ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                        if (buffer != null) {
                            // Runs on the render thread, after the draw of the frame whose pts this is
                            long pts = imagePts;
                            // Rows may be padded, so the row stride, at least width*4 bytes (2560
                            // for width 640), is passed to the converter instead of assuming
                            // packed rows.
                            int rowStride = image.getPlanes()[0].getRowStride();
                            byte[] bytes = new byte[frameSize];

                            LibYuvConvertor.convertABGRToI420(buffer, bytes, rowStride, width, height);
                            if (callback != null) {
                                callback.onData(bytes, 0, bytes.length, width, height, pts);
                            }
                        }


                        // Closing returns the image to the reader; with only two images allowed,
                        // acquiring fails once both are held open.
                        image.close();
                    } catch (Exception e) {
                        useImageReader = false;
                        e.printStackTrace();
                    }
                }
            }, null);

            // Made current on the render thread; drawAndSwap detaches it after every frame, so the
            // else branch makes it current again.
            eglBase = new EglBase14(new EglBase14.Context(eglContext), EglBase.CONFIG_RGBA);
            eglBase.createSurface(surface);
            eglBase.makeCurrent();

            if (drawer == null) {
                drawer = new FilterRenderer2();
                drawer.init();
                drawer.setSize(width, height, width, height);
            }
        } else {
            if (width != imageReader.getWidth() || height != imageReader.getHeight()) {
                if (eglBase != null) {
                    eglBase.release();
                    eglBase = null;
                }

                if (imageReader != null) {
                    imageReader.close();
                    imageReader = null;
                }

                if (surface != null) {
                    surface.release();
                    surface = null;
                }

                renderWithImageReader(textureId, mirror);
                return;
            }

            eglBase.makeCurrent();
        }

        drawAndSwap(textureId, mirror);
    }


    /**
     * Fallback read-back: the renderer fills a direct RGBA buffer with row stride width. The
     * buffer is then rewound and converted as packed rows of width*4 bytes, and the mirror setting
     * is reapplied on every call.
     */
    private void renderWithMatrix(int textureId, float[] matrix, long pts, final boolean mirror) {
        if (rgbaBuffer == null) {
            rgbaBuffer = ByteBuffer.allocateDirect(rgbaSize);
        }
        rgbaBuffer.rewind();

        if (renderer == null) {
            renderer = new YuvConverter(new EglBase14.Context(eglContext), mirror);
        }
        renderer.setMirror(mirror);
        renderer.convert(rgbaBuffer, width, height, width, textureId, matrix);
        renderer.finish();


        if (yuvConverter == null) {
            yuvConverter = new LibYuvConvertor();
        }

        rgbaBuffer.rewind();

        byte[] bytes = new byte[frameSize];
        LibYuvConvertor.convertABGRToI420(rgbaBuffer, bytes, width * 4, width, height);
        if (callback != null) {
            callback.onData(bytes, 0, bytes.length, width, height, pts);
        }

    }


    /**
     * A second call while running only logs. The handler is bound to the new thread's looper and
     * to this object, so posted messages reach handleMessage on that thread.
     */
    public synchronized void start() {
        ALog.i("VideoRenderConverter", "start ...");
        if (renderThread != null) {
            ALog.e("VideoRenderConverter", "already start ...");
            return;
        }

        renderThread = new HandlerThread("VideoRenderConverter") {
            @Override
            public void run() {
                super.run();
                Process.setThreadPriority(-1);
            }
        };

        renderThread.start();
        handler = new Handler(renderThread.getLooper(), this);

        ALog.i("VideoRenderConverter", "start done ...");
    }

    /**
     * YUV frames are handled entirely here. Texture frames need an EGL14 context current on this
     * thread and a prior start, because the filter draws here and the handler posts the result.
     */
    public synchronized void convertFrame(VideoRenderer.I420Frame frame, long pts) {
        // YUV frames are passed on directly
        if (frame.yuvFrame) {
            // Assumes packed planes with chroma at half width and half height: 640x480 copies
            // 307200 + 76800 + 76800 bytes, filling frameSize when the frame matches the
            // constructor size.
            int ySize = frame.width * frame.height;
            int uSize = frame.width * frame.height / 4;
            int vSize = frame.width * frame.height / 4;

            if (callback != null) {
                byte[] bytes = new byte[this.frameSize];
                // Each plane is rewound after the bulk get so its position is back at 0 for any
                // later reader of the frame.
                frame.yuvPlanes[0].get(bytes, 0, ySize).rewind();
                frame.yuvPlanes[1].get(bytes, ySize, uSize).rewind();
                frame.yuvPlanes[2].get(bytes, ySize + uSize, vSize).rewind();

                // Only 90 and 270 are rotated; 0 and 180 are delivered as copied. The callback
                // always receives the converter's width and height, not the frame's.
                if (frame.rotationDegree == 90 || frame.rotationDegree == 270) {
                    byte[] rotated = new byte[this.frameSize];
                    LibYuvConvertor.i420Rotate(bytes, rotated, frame.width, frame.height, frame.width, width, frame.rotationDegree);
                    bytes = rotated;
                }

                callback.onData(bytes, 0, bytes.length, width, height, pts);
            }

            return;
        }

        // Check and set happen under one lock, so at most one texture frame is in flight between
        // the draw and its handling on the render thread.
        synchronized (lock) {
            if (converting) {
                ALog.i("VideoRenderConverter", "converting ...");
                return;
            }

            converting = true;
        }

        EGLContext currentContext = EGL14.eglGetCurrentContext();

        if (currentContext == null) {
            throw new RuntimeException("there is  no android.opengl.EGLContext(EGL14 context) in current thread");
        }

        // Only the field changes; the EGL surface and read-back renderer already built on the
        // render thread keep the context they were created with.
        if (!currentContext.equals(this.eglContext)) {
            ALog.i("VideoRenderConverter", "input(Frame frame) mEglContext changed : " + eglContext + " --> " + currentContext);
            this.eglContext = currentContext;
        }


        samplingMatrix = frame.samplingMatrix;

        // Built on the first texture frame together with the quad. The subclass looks up the
        // samplingMatrix uniform in onInit and, before each draw, uploads the matrix stored in the
        // field just above.
        if (filter == null) {
            vertexBuffer = ByteBuffer.allocateDirect(RotationUtil.QUAD_VERTEX_COORDS.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            vertexBuffer.put(RotationUtil.QUAD_VERTEX_COORDS).position(0);

            filter = new GlFilter("", "") {
                private int samplingMatrixLocation;

                @Override
                protected void onDrawArraysPre() {
                    GLES20.glUniformMatrix4fv(samplingMatrixLocation, 1, false, samplingMatrix, 0);
                }

                @Override
                protected void onInit() {
                    super.onInit();
                    samplingMatrixLocation = GLES20.glGetUniformLocation(getProgram(), "samplingMatrix");
                }
            };

            filter.init();
        }

        filter.onOutputSizeChanged(this.width, this.height);

        // Coordinates are rebuilt only when the rotation changes; createRotationBuffer throws for
        // negative values or values that are not multiples of 90.
        if (frame.rotationDegree != lastRotation) {
            texCoordBuffer = createRotationBuffer(frame.rotationDegree);
            lastRotation = frame.rotationDegree;
        }

        if (this.vertexBuffer != null && this.texCoordBuffer != null) {
            this.outputTexture = filter.onDrawFrame(frame.textureId, this.vertexBuffer, this.texCoordBuffer);
            // Message 1 carries the pts boxed as a Long; the draw has already happened here, so
            // only the pts crosses threads, with the texture id left in outputTexture.
            Message message = handler.obtainMessage(1);
            message.obj = pts;
            handler.sendMessage(message);
        }

    }


    /**
     * Quit is posted as message 2 after any queued frames, then this waits for the thread to end;
     * only after that are the GL objects and the reader released on the calling thread.
     */
    public synchronized void stop() {
        ALog.i("VideoRenderConverter", "stop ...");
        if (renderThread != null) {
            Message message = handler.obtainMessage(2);
            message.obj = renderThread;

            handler.sendMessage(message);

            ThreadUtils.joinUninterruptibly(renderThread);

            renderThread = null;
        }

        ALog.i("VideoRenderConverter", "stop 1 ...");

        if (filter != null) {
            filter.destroy();
            filter = null;
        }

        if (vertexBuffer != null) {
            vertexBuffer.clear();
            vertexBuffer = null;
        }
        if (texCoordBuffer != null) {
            texCoordBuffer.clear();
            texCoordBuffer = null;
        }
        // Reset so the first texture frame after a restart rebuilds texCoordBuffer.
        lastRotation = -1;

        if (drawer != null) {
            drawer.release();
            drawer = null;
        }

        if (rgbaBuffer != null) {
            rgbaBuffer.clear();
            rgbaBuffer = null;
        }

        if (eglBase != null) {
            eglBase.release();
            eglBase = null;
        }

        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }
        if (renderer != null) {
            renderer.release();
            renderer = null;
        }

        ALog.i("VideoRenderConverter", "stop done ...");
    }


    /**
     * Message 1 renders the pending outputTexture and only then clears the busy flag, so the next
     * texture frame is accepted once this frame's ImageReader draw or read-back is done. Message 2
     * quits the looper of the thread passed in obj.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                long pts = (long) msg.obj;
                renderFrame(outputTexture, pts);
                msg.obj = null;
                synchronized (lock) {
                    converting = false;
                }
                break;

            case 2:
                ((HandlerThread) msg.obj).quit();
                break;
        }
        return false;
    }


    /**
     * Accepts any non-negative multiple of 90, reduced modulo 360: 450 maps to 90, while 0 and 360
     * keep Rotation.NORMAL. Returns a new direct buffer at position 0.
     */
    private static FloatBuffer createRotationBuffer(int rotation) {
        if (rotation % 90 != 0 || rotation < 0) {
            throw new IllegalArgumentException("the rotate degree must greater than or equal to 0 and divided by 90");
        }

        Rotation rot = Rotation.NORMAL;
        switch (rotation % 360) {
            case 90:
                rot = Rotation.ROTATION_90;
                break;
            case 180:
                rot = Rotation.ROTATION_180;
                break;
            case 270:
                rot = Rotation.ROTATION_270;
                break;
        }

        FloatBuffer buffer = ByteBuffer.allocateDirect(RotationUtil.TEXTURE_COORDS.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(RotationUtil.getTextureCoords(rot, false, true)).position(0);

        return buffer;
    }

    /**
     * For pixelCount luma samples, the Y bytes are set to 0 and the chroma bytes to (byte)-128,
     * which is 128 unsigned. For pixelCount 4, length is 6: bytes 0-3 hold 0 and bytes 4-5 hold
     * -128.
     */
    public static byte[] createBlankI420(int pixelCount) {
        int length = pixelCount * 3 / 2;
        byte[] buffer = new byte[length];

        for (int i = 0; i < pixelCount; i++) {
            buffer[i] = 0;
        }

        for (int i = pixelCount; i < length; i += 2) {
            buffer[i] = (byte) -128;
            buffer[i + 1] = (byte) -128;
        }

        return buffer;
    }

    /**
     * setFlipped and setSize return early when nothing changed, so calling them every frame does
     * no buffer work. A RuntimeException in the draw is logged, and the context is detached either
     * way.
     */
    private void drawAndSwap(int textureId, boolean mirror) {
        try {
            drawer.setFlipped(mirror);
            drawer.setSize(width, height, width, height);
            drawer.drawFrame(textureId);

            eglBase.swapBuffers();
        } catch (RuntimeException e) {
            ALog.e("VideoRenderConverter", "drawByFilter failed", e);
        }

        eglBase.detachCurrent();
    }
}
