/*
 * Owns a chain of GL filters and textures that drawFrame builds lazily and rebuilds as needed.
 * setUp creates the fixed filters on the first frame and reallocates the output framebuffer
 * whenever the target size changes. applyBeauty and applyFilter swap filters when the volatile
 * settings differ from the applied ones. drawStickers and drawWatermark then blend bitmaps over
 * the output texture. The setters only write volatile fields and report to the FunctionEventSink,
 * while drawFrame and release are synchronized and work on GL objects of the current context.
 */
package com.alberio.wsrtcsdk.utils.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.alberio.wsrtcsdk.client.BasePullClient;
import com.alberio.wsrtcsdk.client.PushClient2;
import com.alberio.wsrtcsdk.sdk.common.WSVideoProcess;
import com.alberio.wsrtcsdk.utils.ALog;
import com.alberio.wsrtcsdk.utils.gl.BaseFilter;
import com.alberio.wsrtcsdk.utils.gl.MixFilter;
import com.alberio.wsrtcsdk.utils.gl.SmoothFilter;
import com.alberio.wsrtcsdk.utils.gl.SmoothFilterGroup;
import com.alberio.wsrtcsdk.utils.gl.SoftenFilter;
import com.alberio.wsrtcsdk.utils.gl.StandardFilterGroup;
import com.alberio.wsrtcsdk.utils.gl.filter.FilterGroup;
import com.alberio.wsrtcsdk.utils.gl.filter.GlFilter;
import com.alberio.wsrtcsdk.utils.gl.filter.Rotation;
import com.alberio.wsrtcsdk.utils.gl.filter.RotationUtil;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * The push path's drawer ("BaseDrawer"). drawFrame runs on the camera's GL thread for every
 * captured texture: the camera's OES texture is copied into a 2D texture, then goes through the
 * beauty, filter (image filter and style), zoom, output (size and mirror), sticker and watermark
 * steps, and the result is returned for encoding: the engine hands that texture on through the
 * video source and track to the render targets (the local preview). Settings made from other
 * threads are taken up at the next frame.
 */
public class AudioSink {
    /**
     * Log tag used by reportError.
     */
    private static final String TAG = "BaseDrawer";

    /**
     * Receives the name and parameters of each reported setting change (onFunctionCall) and of
     * each beauty or filter that fails to build (onFunctionError); reportCall and reportError call
     * it only when one is set.
     */
    public interface FunctionEventSink {
        void onFunctionCall(String funcName, String funcPara);

        void onFunctionError(String funcName, String para);
    }

    /**
     * Edge-preserving blur: averages a 5x5 neighbourhood spaced by singleStepOffset and weights
     * each sample by how close its colour is to the centre pixel. The centre counts with weight 1,
     * and samples at a colour distance of 1/distanceNormalizationFactor or more count 0.
     */
    private static final String SMOOTH_FRAGMENT_SHADER = "precision mediump float;\n" +
            "varying highp vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform vec2 singleStepOffset;\n" +
            "uniform float distanceNormalizationFactor;\n" +
            "void main()\n" +
            "{\n" +
            "    vec4 c = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    vec3 sum = c.rgb;\n" +
            "    float total = 1.0;\n" +
            "    for (int i = -2; i <= 2; i++) {\n" +
            "        for (int j = -2; j <= 2; j++) {\n" +
            "            vec3 s = texture2D(inputImageTexture, textureCoordinate + vec2(float(i), float(j)) * singleStepOffset).rgb;\n" +
            "            float w = max(0.0, 1.0 - distance(s, c.rgb) * distanceNormalizationFactor);\n" +
            "            sum += s * w;\n" +
            "            total += w;\n" +
            "        }\n" +
            "    }\n" +
            "    gl_FragColor = vec4(sum / total, c.a);\n" +
            "}";

    /**
     * Blends toward a 3x3 blur sampled at twice the step, weighted by param and by a skin mask.
     * The mask comes from smoothstep on red (params.z to params.y) and blue (params.x to 1). The
     * result is then brightened by soft*(1-soft)*params.w*param.
     */
    private static final String SOFTEN_FRAGMENT_SHADER = "precision mediump float;\n" +
            "varying highp vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform vec2 singleStepOffset;\n" +
            "uniform vec4 params;\n" +
            "uniform float param;\n" +
            "void main()\n" +
            "{\n" +
            "    vec4 c = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    vec3 blur = vec3(0.0);\n" +
            "    for (int i = -1; i <= 1; i++) {\n" +
            "        for (int j = -1; j <= 1; j++) {\n" +
            "            blur += texture2D(inputImageTexture, textureCoordinate + vec2(float(i), float(j)) * singleStepOffset * 2.0).rgb;\n" +
            "        }\n" +
            "    }\n" +
            "    blur /= 9.0;\n" +
            "    float skin = smoothstep(params.z, params.y, c.r) * (1.0 - smoothstep(params.x, 1.0, c.b));\n" +
            "    vec3 soft = mix(c.rgb, blur, param * skin);\n" +
            "    gl_FragColor = vec4(soft + (1.0 - soft) * soft * params.w * param, c.a);\n" +
            "}";

    /**
     * Brightens with a log curve that keeps 0 at 0 and 1 at 1, then mixes it with the original by
     * mixturePercent; e.g. an input of 0.5 maps to log(2)/log(3), about 0.63.
     */
    private static final String WHITEN_FRAGMENT_SHADER = "precision mediump float;\n" +
            "varying highp vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform float mixturePercent;\n" +
            "void main()\n" +
            "{\n" +
            "    vec4 c = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    vec3 white = log(c.rgb * 2.0 + 1.0) / log(3.0);\n" +
            "    gl_FragColor = vec4(mix(c.rgb, white, mixturePercent), c.a);\n" +
            "}";

    /**
     * Samples the camera's external texture, which needs the OES extension and samplerExternalOES
     * in place of sampler2D.
     */
    private static final String OES_FRAGMENT_SHADER = "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying highp vec2 textureCoordinate;\n" +
            "uniform samplerExternalOES inputImageTexture;\n" +
            "void main()\n" +
            "{\n" +
            "     gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "}";

    /**
     * Applies the camera's texture transform matrix to each texture coordinate before sampling.
     */
    private static final String OES_VERTEX_SHADER = "attribute vec4 position;\n" +
            "attribute vec4 inputTextureCoordinate;\n" +
            "uniform mat4 texMatrix;\n" +
            "varying vec2 textureCoordinate;\n" +
            "void main()\n" +
            "{\n" +
            "    gl_Position = position;\n" +
            "    textureCoordinate = (texMatrix * inputTextureCoordinate).xy;\n" +
            "}";

    /**
     * Used whenever the caller passes no texture matrix.
     */
    private static final float[] IDENTITY_MATRIX = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
    /** Turns a bitmap texture (first row at v = 0) upright. */
    private static final float[] FLIP_V_MATRIX = {1, 0, 0, 0, 0, -1, 0, 0, 0, 0, 1, 0, 0, 1, 0, 1};

    /** Copies an OES texture (camera) into its framebuffer texture. */
    static class OesFilter extends GlFilter {
        /**
         * Uniform location read in onInit and used on every draw.
         */
        private int texMatrixLoc;
        private float[] texMatrix = IDENTITY_MATRIX;
        /**
         * Set by draw just before onDrawFrame, so that onDrawArraysPre can bind it.
         */
        private int oesTexture;

        OesFilter() {
            super(OES_VERTEX_SHADER, OES_FRAGMENT_SHADER);
        }

        @Override
        protected void onInit() {
            super.onInit();
            texMatrixLoc = GLES20.glGetUniformLocation(getProgram(), "texMatrix");
        }

        int draw(int oesTexture, float[] texMatrix, FloatBuffer vertexBuffer, FloatBuffer textureBuffer) {
            this.oesTexture = oesTexture;
            // A null matrix falls back to identity, so the uniform upload in onDrawArraysPre never
            // receives null.
            this.texMatrix = texMatrix != null ? texMatrix : IDENTITY_MATRIX;
            // -1 is passed as the input texture because the real source is the OES texture bound
            // in onDrawArraysPre; drawFrame treats a -1 result as nothing drawn.
            return onDrawFrame(-1, vertexBuffer, textureBuffer);
        }

        @Override
        protected void onDrawArraysPre() {
            GLES20.glUniformMatrix4fv(texMatrixLoc, 1, false, texMatrix, 0);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            // Binds to the external target, not GL_TEXTURE_2D, to match samplerExternalOES on unit
            // 0.
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, oesTexture);
            GLES20.glUniform1i(inputTextureLoc, 0);
        }

        @Override
        protected void onDrawArraysAfter() {
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        }
    }

    private final Context context;
    private BasePullClient.RenderTargets renderer;
    private FunctionEventSink functionEventSink;
    private PushClient2 pushClient;

    // Settings, taken up by the GL thread at the next frame.
    private volatile boolean mirror;
    private volatile WSVideoProcess.BeautyType beautyType = WSVideoProcess.BeautyType.WSRTC_BEAUTY_NONE;
    private volatile WSVideoProcess.FilterType filterType = WSVideoProcess.FilterType.WSRTC_FILTER_NONE;
    private volatile List<WSVideoProcess.StickerController> stickerList = Collections.emptyList();
    private volatile float minZoom = 1.0f;
    private volatile float maxZoom = 1.0f;
    private volatile float currentZoom = 1.0f;
    private volatile int zoomSteps;
    private volatile float zoomStep;

    // GL state, built lazily on the GL thread.
    private OesFilter oesFilter;
    private GlFilter beautyFilter;
    /**
     * Type and level last applied on the GL thread; they are compared with the volatile settings
     * on each frame and cleared by release to force a rebuild.
     */
    private WSVideoProcess.BeautyType appliedBeautyType;
    private int appliedBeautyLevel;
    private FilterManager filterManager;
    private FilterRenderer filterRenderer;
    private WSVideoProcess.FilterType appliedFilterType;
    private int appliedFilterLevel;
    private GlFilter zoomFilter;
    /**
     * Draws the processed frame into the output framebuffer at the target size, mirrored when
     * mirror is set.
     */
    private FilterRenderer2 outputRenderer;
    private BaseFilter overlayFilter;
    private TextureRenderer textureRenderer;
    /**
     * Created in the constructor rather than lazily, so watermark settings can be made before the
     * first frame; it produces the bitmap that drawWatermark uploads.
     */
    private final WatermarkOverlay watermarkOverlay;
    /**
     * Framebuffer with outputTexture attached, which is the texture drawFrame returns; setUp
     * reallocates both when the target size changes.
     */
    private int[] outputFrameBuffer;
    private int[] outputTexture;
    /**
     * Camera frame size the size-dependent filters were last given; 0 makes setUp send the size
     * again.
     */
    private int frameWidth;
    private int frameHeight;
    /**
     * Output size the output framebuffer was made for; 0 makes setUp allocate a new one.
     */
    private int outputWidth;
    private int outputHeight;
    /**
     * Stickers whose onInit has run and whose onDestroy is still due; drawStickers compares this
     * list with stickerList on each frame.
     */
    private final List<WSVideoProcess.StickerController> activeStickers = new ArrayList<>();
    /**
     * These maps are keyed by identity, not equals. The bitmap map keeps the last bitmap uploaded
     * for each sticker, so the same object is not uploaded twice.
     */
    private final Map<WSVideoProcess.StickerController, int[]> stickerTextures = new IdentityHashMap<>();
    private final Map<WSVideoProcess.StickerController, Bitmap> stickerBitmaps = new IdentityHashMap<>();
    private int[] watermarkTexture;

    /**
     * Direct buffers made once in the constructor; zoomTextureBuffer and overlayCubeBuffer are
     * rewritten in place on each frame.
     */
    private final FloatBuffer vertexBuffer;
    private final FloatBuffer textureBuffer;
    private final FloatBuffer zoomTextureBuffer;
    private final FloatBuffer overlayCubeBuffer;

    public AudioSink(Context context) {
        this.context = context;
        this.watermarkOverlay = new WatermarkOverlay(context);
        vertexBuffer = floatBuffer(RotationUtil.CUBE);
        // Vertically flipped coordinates: getRotation(NORMAL, false, true) turns the bottom-left
        // (0,1) of TEXTURE_COORDS into (0,0).
        textureBuffer = floatBuffer(RotationUtil.getRotation(Rotation.NORMAL, false, true));
        zoomTextureBuffer = floatBuffer(RotationUtil.getRotation(Rotation.NORMAL, false, true));
        overlayCubeBuffer = floatBuffer(RotationUtil.CUBE);
    }

    private static FloatBuffer floatBuffer(float[] values) {
        // 4 bytes per float, direct and in native byte order so GL can read it; it is rewound to 0
        // after filling so reads start at the first value.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        ((Buffer) buffer.put(values)).position(0);
        return buffer;
    }

    public void setRenderer(BasePullClient.RenderTargets renderer) {
        this.renderer = renderer;
    }

    public void setFunctionEventSink(FunctionEventSink sink) {
        this.functionEventSink = sink;
    }

    /** The push client the settings are reported to (it is a FunctionEventSink). */
    public void attachPushClient(PushClient2 pushClient) {
        this.pushClient = pushClient;
        // Only a non-null client replaces the sink; passing null keeps whatever sink was set
        // before.
        if (pushClient != null) {
            this.functionEventSink = pushClient;
        }
    }

    /** Mirrors the frames that are encoded (the video source). */
    public void setMirror(boolean mirror) {
        this.mirror = mirror;
        reportCall("setMirror", String.valueOf(mirror));
    }

    public void setBeautyType(WSVideoProcess.BeautyType beautyType) {
        // null is stored as BEAUTY_NONE, so the GL thread never reads a null type.
        this.beautyType = beautyType != null ? beautyType : WSVideoProcess.BeautyType.WSRTC_BEAUTY_NONE;
    }

    public void setFilterType(WSVideoProcess.FilterType filterType) {
        this.filterType = filterType != null ? filterType : WSVideoProcess.FilterType.WSRTC_FILTER_NONE;
    }

    /** The stickers are drawn in zOrder; the list is copied. */
    public void setStickerList(List<WSVideoProcess.StickerController> stickers) {
        // Copying and sorting happen before the single assignment, so the GL thread only ever sees
        // the finished sorted list; a null argument throws here.
        List<WSVideoProcess.StickerController> copy = new ArrayList<>(stickers);
        Collections.sort(copy);
        this.stickerList = copy;
    }

    /** The frame is cropped around its centre by currentZoom, kept within minZoom..maxZoom. */
    public void setZoomParams(float minZoom, float maxZoom, float currentZoom, int zoomSteps, float zoomStep) {
        this.minZoom = minZoom;
        this.maxZoom = maxZoom;
        this.currentZoom = currentZoom;
        this.zoomSteps = zoomSteps;
        this.zoomStep = zoomStep;
        reportCall("setZoomParams", minZoom + "," + maxZoom + "," + currentZoom + "," + zoomSteps + "," + zoomStep);
    }

    /**
     * Shows the tag as a text watermark at (offsetX, offsetY) pixels of the encoded frame, its
     * size scaleY * 32 pixels, its opacity scaleX (1 when 0 or above 1); rotation is not drawn.
     */
    public void setWaterMarkLogo(String tag, float scaleX, float scaleY, float offsetX, float offsetY, float rotation) {
        if (tag == null || tag.isEmpty()) {
            watermarkOverlay.hideText();
        } else {
            // e.g. scaleX 0.5 gives opacity 0.5, while 0 or 2 give 1; scaleY 1.5 gives a size of
            // 48 pixels.
            float alpha = scaleX > 0 && scaleX <= 1 ? scaleX : 1.0f;
            watermarkOverlay.showText(tag, offsetX, offsetY, (scaleY > 0 ? scaleY : 1.0f) * 32f, alpha);
        }
        // Reported even when hiding; a null tag shows up in the string as null.
        reportCall("setWaterMarkLogo", tag + "," + scaleX + "," + scaleY + "," + offsetX + "," + offsetY + "," + rotation);
    }

    /** Back to the neutral settings: no beauty, no filter, no stickers, no zoom, no watermark. */
    public void reset() {
        // Makes no report to the sink and leaves mirror, zoomSteps and zoomStep unchanged; the GL
        // thread applies the neutral values at the next frame.
        beautyType = WSVideoProcess.BeautyType.WSRTC_BEAUTY_NONE;
        filterType = WSVideoProcess.FilterType.WSRTC_FILTER_NONE;
        stickerList = Collections.emptyList();
        minZoom = 1.0f;
        maxZoom = 1.0f;
        currentZoom = 1.0f;
        watermarkOverlay.hideText();
        watermarkOverlay.hideDate();
    }

    /**
     * Runs one camera frame through the steps; returns the texture to encode (the camera texture
     * when nothing could be drawn).
     */
    public synchronized int drawFrame(int oesTexture, float[] matrix, int width, int height,
                                      int targetWidth, int targetHeight, int rotation) {
        // A non-positive size sets nothing up, and the camera texture goes back unprocessed.
        if (width <= 0 || height <= 0) {
            return oesTexture;
        }
        // A target size of 0 or less means the camera size is kept.
        int outW = targetWidth > 0 ? targetWidth : width;
        int outH = targetHeight > 0 ? targetHeight : height;
        // Must run before any filter is touched, since the filters are null before the first frame
        // and after release.
        setUp(width, height, outW, outH);

        // The camera frame into a 2D texture.
        int texture = oesFilter.draw(oesTexture, matrix, vertexBuffer, textureBuffer);
        // If the copy produced nothing, the camera texture is returned as is.
        if (texture == -1) {
            return oesTexture;
        }
        // Beauty.
        applyBeauty();
        // A FilterGroup gets only the texture; other beauty filters draw with the shared quad
        // buffers.
        if (beautyFilter != null) {
            texture = beautyFilter instanceof FilterGroup ? ((FilterGroup) beautyFilter).onDrawFrame(texture)
                    : beautyFilter.onDrawFrame(texture, vertexBuffer, textureBuffer);
        }
        // Filter: the image filter, then the style of the same name.
        applyFilter();
        // Both steps run on every frame, whatever the filter type, and each one returns the
        // texture that the next step reads.
        texture = filterManager.processFrame(texture);
        texture = filterRenderer.drawFrame(texture);
        // Zoom.
        float zoom = Math.max(1.0f, Math.min(Math.max(currentZoom, minZoom), Math.max(maxZoom, minZoom)));
        if (zoom > 1.0f) {
            // Crops the centre: zoom 2 gives half 0.25, so u and v run from 0.25 to 0.75 and that
            // area is stretched over the whole quad.
            float half = 0.5f / zoom;
            ((Buffer) zoomTextureBuffer.put(new float[]{0.5f - half, 0.5f - half, 0.5f + half, 0.5f - half,
                    0.5f - half, 0.5f + half, 0.5f + half, 0.5f + half})).position(0);
            texture = zoomFilter.onDrawFrame(texture, vertexBuffer, zoomTextureBuffer);
        }
        // Output size and mirror.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, outputFrameBuffer[0]);
        GLES20.glViewport(0, 0, outW, outH);
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        // mirror is read per frame, so setMirror takes effect on the next frame.
        outputRenderer.setFlipped(mirror);
        outputRenderer.drawFrame(texture);
        // Back to the default framebuffer; the sticker and watermark draws target the output
        // framebuffer themselves.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        // Stickers, then the watermark, blended over the output.
        drawStickers(outW, outH);
        drawWatermark(outW, outH);
        // The returned texture stays owned by this object and is replaced when the output size
        // changes or release runs.
        return outputTexture[0];
    }

    private void setUp(int width, int height, int outW, int outH) {
        // oesFilter stands for the whole set: it is null before the first frame and after release.
        if (oesFilter == null) {
            oesFilter = new OesFilter();
            oesFilter.init();
            zoomFilter = new GlFilter();
            zoomFilter.init();
            outputRenderer = new FilterRenderer2();
            outputRenderer.init();
            overlayFilter = new BaseFilter();
            overlayFilter.init();
            textureRenderer = new TextureRenderer();
            filterManager = new FilterManager();
            filterRenderer = new FilterRenderer();
            // Zeroing these makes both size checks below run, so the new filters learn the frame
            // size and an output framebuffer is made.
            frameWidth = 0;
            outputWidth = 0;
        }
        if (frameWidth != width || frameHeight != height) {
            frameWidth = width;
            frameHeight = height;
            oesFilter.onOutputSizeChanged(width, height);
            zoomFilter.onOutputSizeChanged(width, height);
            if (beautyFilter != null) {
                beautyFilter.onDisplaySizeChanged(width, height);
                beautyFilter.onOutputSizeChanged(width, height);
            }
        }
        if (outputWidth != outW || outputHeight != outH) {
            outputWidth = outW;
            outputHeight = outH;
            // The old framebuffer and texture are deleted first; the new texture is allocated at
            // outW x outH with no data and attached as colour.
            deleteOutput();
            outputFrameBuffer = new int[1];
            outputTexture = new int[1];
            GLES20.glGenFramebuffers(1, outputFrameBuffer, 0);
            GLES20.glGenTextures(1, outputTexture, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, outputTexture[0]);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, outW, outH, 0, GLES20.GL_RGBA,
                    GLES20.GL_UNSIGNED_BYTE, null);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, outputFrameBuffer[0]);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                    GLES20.GL_TEXTURE_2D, outputTexture[0], 0);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            // overlayFilter draws stickers at the output size.
            overlayFilter.onOutputSizeChanged(outW, outH);
        }
        // Sizes are passed on every frame: the filter stages work at the camera size, and
        // outputRenderer scales from the camera size to the target size.
        filterManager.setSize(width, height, width, height);
        filterRenderer.setSize(width, height, width, height);
        outputRenderer.setSize(width, height, outW, outH);
    }

    private void applyBeauty() {
        // The volatile setting is read once, so the whole method works with a single value.
        WSVideoProcess.BeautyType type = beautyType;
        if (type != appliedBeautyType) {
            if (beautyFilter != null) {
                beautyFilter.destroy();
            }
            beautyFilter = createBeautyFilter(type);
            appliedBeautyType = type;
            // MIN_VALUE never equals a real level, so the level block below runs for the new
            // filter.
            appliedBeautyLevel = Integer.MIN_VALUE;
            if (beautyFilter != null) {
                beautyFilter.init();
                beautyFilter.onDisplaySizeChanged(frameWidth, frameHeight);
                beautyFilter.onOutputSizeChanged(frameWidth, frameHeight);
                // A filter whose init fails is reported as an error through the sink.
                if (!beautyFilter.isInitialized()) {
                    reportError("setBeautyType", type.toString());
                }
            }
            // Reported on every type change, including a change to a type that has no filter.
            reportCall("setBeautyType", type + "," + type.getLevel());
        }
        if (beautyFilter != null && appliedBeautyLevel != type.getLevel()) {
            appliedBeautyLevel = type.getLevel();
            beautyFilter.setLevel(appliedBeautyLevel);
            // MixFilter takes level/10 as its mix, e.g. level 7 gives 0.7; negative levels leave
            // the mix it was built with.
            if (beautyFilter instanceof MixFilter && appliedBeautyLevel >= 0) {
                ((MixFilter) beautyFilter).setMixPercent(appliedBeautyLevel / 10f);
            }
        }
    }

    private static GlFilter createBeautyFilter(WSVideoProcess.BeautyType type) {
        // Whitening strength is taken from the level at creation time, with negative levels
        // counted as 0; e.g. level 5 gives 0.5.
        float whiten = Math.max(type.getLevel(), 0) / 10f;
        // Matched on the enum's toString, so these strings must equal that text; any other type
        // gives null, which means no beauty step.
        switch (type.toString()) {
            case "BEAUTYG":
                return new SmoothFilterGroup(GlFilter.NO_FILTER_VERTEX_SHADER, SMOOTH_FRAGMENT_SHADER);
            case "BEAUTYG1":
                return new SoftenFilter(SOFTEN_FRAGMENT_SHADER);
            case "BEAUTYB": {
                List<GlFilter> filters = new ArrayList<>();
                filters.add(new SmoothFilter(GlFilter.NO_FILTER_VERTEX_SHADER, SMOOTH_FRAGMENT_SHADER));
                filters.add(new SoftenFilter(SOFTEN_FRAGMENT_SHADER));
                return new StandardFilterGroup(filters);
            }
            case "SKINWHITEN":
                return new MixFilter(WHITEN_FRAGMENT_SHADER, whiten);
            case "BEAUTYWHITEN": {
                List<GlFilter> filters = new ArrayList<>();
                filters.add(new SmoothFilter(GlFilter.NO_FILTER_VERTEX_SHADER, SMOOTH_FRAGMENT_SHADER));
                filters.add(new MixFilter(WHITEN_FRAGMENT_SHADER, whiten));
                return new StandardFilterGroup(filters);
            }
            default:
                return null;
        }
    }

    private void applyFilter() {
        WSVideoProcess.FilterType type = filterType;
        // A type change resets the level marker, so the level block below runs right after it.
        if (type != appliedFilterType) {
            appliedFilterType = type;
            appliedFilterLevel = Integer.MIN_VALUE;
            // initFilter receives the enum ordinal; a non-zero result is reported as an error, but
            // the style is still loaded and the call still reported.
            if (filterManager.initFilter(type.ordinal(), context) != 0) {
                reportError("setFilterType", type.getAlias());
            }
            // The style is looked up by the filter's alias and applied after the image filter.
            filterRenderer.loadStyle(type.getAlias(), context);
            reportCall("setFilterType", type.getAlias() + "," + type.getLevel());
        }
        if (appliedFilterLevel != type.getLevel()) {
            appliedFilterLevel = type.getLevel();
            filterManager.setLevel(appliedFilterLevel);
            filterRenderer.setLevel(appliedFilterLevel);
        }
    }

    private void drawStickers(int outW, int outH) {
        // A single snapshot of the volatile list serves both passes.
        List<WSVideoProcess.StickerController> stickers = stickerList;
        // Iterates over a copy because entries are removed from activeStickers inside the loop; a
        // sticker no longer listed loses its texture and bitmap entry and gets onDestroy.
        for (WSVideoProcess.StickerController sticker : new ArrayList<>(activeStickers)) {
            if (!stickers.contains(sticker)) {
                activeStickers.remove(sticker);
                deleteTexture(stickerTextures.remove(sticker));
                stickerBitmaps.remove(sticker);
                sticker.onDestroy();
            }
        }
        for (WSVideoProcess.StickerController sticker : stickers) {
            // onInit runs once, when a sticker first appears in the list.
            if (!activeStickers.contains(sticker)) {
                activeStickers.add(sticker);
                sticker.onInit();
            }
            // A false result skips both the upload and the draw for this frame.
            if (!sticker.onDrawSticker(outW, outH)) {
                continue;
            }
            Bitmap bitmap = sticker.getSticker();
            // Uploads only a bitmap that is not recycled and is not the same object as the last
            // upload for this sticker.
            if (bitmap != null && bitmap != stickerBitmaps.get(sticker) && !bitmap.isRecycled()) {
                int[] texture = stickerTextures.get(sticker);
                if (texture == null) {
                    texture = new int[1];
                    GLES20.glGenTextures(1, texture, 0);
                    stickerTextures.put(sticker, texture);
                }
                upload(texture[0], bitmap);
                stickerBitmaps.put(sticker, bitmap);
                // With bitmapAutoRecycle set, the bitmap is recycled right after upload; the map
                // keeps the reference for the identity check.
                if (sticker.bitmapAutoRecycle) {
                    bitmap.recycle();
                }
            }
            // Draws the last uploaded texture even on frames where no new bitmap arrived.
            int[] texture = stickerTextures.get(sticker);
            if (texture != null) {
                drawOverlay(texture[0], sticker.x, sticker.y, sticker.width, sticker.height, outW, outH);
            }
        }
    }

    private void drawWatermark(int outW, int outH) {
        // A null bitmap means there is nothing to show; a returned bitmap is uploaded on every
        // frame it comes back.
        Bitmap bitmap = watermarkOverlay.drawOverlay(outW, outH);
        if (bitmap == null) {
            return;
        }
        if (watermarkTexture == null) {
            watermarkTexture = new int[1];
            GLES20.glGenTextures(1, watermarkTexture, 0);
        }
        upload(watermarkTexture[0], bitmap);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, outputFrameBuffer[0]);
        // Drawn over the whole output with FLIP_V_MATRIX, so the bitmap's first row lands at the
        // top.
        textureRenderer.drawTexture(watermarkTexture[0], FLIP_V_MATRIX, outW, outH, 0, 0, outW, outH, false, true);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    private static void upload(int texture, Bitmap bitmap) {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        // GLUtils takes the format and type from the bitmap; the texture storage is redefined at
        // the bitmap's size on each upload.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    /**
     * Blends a bitmap texture over the output at (x, y, w, h) pixels from the top left. The
     * bitmap's first row is at texture v = 0, so the quad's lower vertices take the top edge.
     */
    private void drawOverlay(int texture, float x, float y, float w, float h, int outW, int outH) {
        // Converts pixels to clip space with y flipped: e.g. x 0, w 100 on a 400-wide output gives
        // left -1 and right -0.5; y 0 gives top 1.
        float left = x / outW * 2f - 1f;
        float right = (x + w) / outW * 2f - 1f;
        float top = 1f - y / outH * 2f;
        float bottom = 1f - (y + h) / outH * 2f;
        ((Buffer) overlayCubeBuffer.put(new float[]{left, top, right, top, left, bottom, right, bottom})).position(0);
        // overlayFilter receives the output framebuffer to draw into.
        overlayFilter.drawFrame(texture, overlayCubeBuffer, outputFrameBuffer, false);
    }

    private static void deleteTexture(int[] texture) {
        if (texture != null) {
            GLES20.glDeleteTextures(1, texture, 0);
        }
    }

    /**
     * Handles null arrays, so it can run before the first allocation and again after release.
     */
    private void deleteOutput() {
        deleteTexture(outputTexture);
        outputTexture = null;
        if (outputFrameBuffer != null) {
            GLES20.glDeleteFramebuffers(1, outputFrameBuffer, 0);
            outputFrameBuffer = null;
        }
    }

    private void reportCall(String funcName, String para) {
        // The sink is read once, so a concurrent setter cannot swap it between the check and the
        // call.
        FunctionEventSink sink = functionEventSink;
        if (sink != null) {
            sink.onFunctionCall(funcName, para);
        }
    }

    private void reportError(String funcName, String para) {
        ALog.e(TAG, funcName + " failed: " + para);
        FunctionEventSink sink = functionEventSink;
        if (sink != null) {
            sink.onFunctionError(funcName, para);
        }
    }

    /** Frees the GL objects; the next frame builds them again with the current settings. */
    public synchronized void release() {
        // All the fixed filters are made together in setUp, so oesFilter alone tells whether they
        // exist.
        if (oesFilter != null) {
            oesFilter.destroy();
            zoomFilter.destroy();
            overlayFilter.destroy();
            outputRenderer.release();
            filterManager.release();
            filterRenderer.release();
            textureRenderer.release();
            oesFilter = null;
        }
        if (beautyFilter != null) {
            beautyFilter.destroy();
            beautyFilter = null;
        }
        // Clearing the applied types makes the next frame rebuild the beauty filter and reload the
        // filter and style with the current settings.
        appliedBeautyType = null;
        appliedFilterType = null;
        for (int[] texture : stickerTextures.values()) {
            deleteTexture(texture);
        }
        stickerTextures.clear();
        stickerBitmaps.clear();
        // Each active sticker gets onDestroy; because activeStickers is then empty, drawStickers
        // calls onInit again on the next frame.
        for (WSVideoProcess.StickerController sticker : activeStickers) {
            sticker.onDestroy();
        }
        activeStickers.clear();
        deleteTexture(watermarkTexture);
        watermarkTexture = null;
        deleteOutput();
        // Zeroed so setUp allocates a new output; frameWidth is reset there too, since oesFilter
        // is now null.
        outputWidth = 0;
        outputHeight = 0;
    }
}
