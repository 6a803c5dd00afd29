/*
 * Renders an external OES texture into an RGBA framebuffer of its own and copies the result into a
 * caller's ByteBuffer. The program, framebuffer and target texture are created by the first
 * convert on the current GL context. The target texture is reallocated only when stride or height
 * changes, so frames of one size reuse it. release undoes that setup, and a later convert builds
 * it again.
 */
package com.alberio.wsrtcsdk.utils.render;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import org.webrtc.EglBase;
import org.webrtc.GlShader;
import org.webrtc.GlUtil;

/**
 * Reads an OES camera texture back as RGBA pixels: the texture is drawn with its sampling matrix
 * (mirrored horizontally when asked) into an offscreen framebuffer on the calling thread's EGL
 * context, which shares the given context, and glReadPixels fills the caller's buffer.
 * finish waits for the GL commands; release frees the framebuffer and the shader.
 */
public class YuvConverter {
    /**
     * Full-screen quad in clip space, drawn as a triangle strip: bottom-left, bottom-right,
     * top-left, top-right.
     */
    private static final FloatBuffer VERTICES = GlUtil.createFloatBuffer(new float[]{
            -1.0f, -1.0f, 1.0f, -1.0f, -1.0f, 1.0f, 1.0f, 1.0f});
    /**
     * Texture coordinates that match VERTICES corner by corner, so the whole texture covers the
     * quad.
     */
    private static final FloatBuffer TEX_COORDS = GlUtil.createFloatBuffer(new float[]{
            0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f});
    /**
     * The same corners with x swapped between 0 and 1, which flips the image left to right; the
     * bottom-left vertex samples at (1, 0).
     */
    private static final FloatBuffer MIRRORED_TEX_COORDS = GlUtil.createFloatBuffer(new float[]{
            1.0f, 0.0f, 0.0f, 0.0f, 1.0f, 1.0f, 0.0f, 1.0f});
    /**
     * The two-component coordinate arrives as (x, y, 0, 1), so texMatrix can rotate, flip or crop
     * it before sampling.
     */
    private static final String VERTEX_SHADER =
            "varying vec2 interp_tc;\n"
            + "attribute vec4 in_pos;\n"
            + "attribute vec4 in_tc;\n"
            + "uniform mat4 texMatrix;\n"
            + "void main() {\n"
            + "    gl_Position = in_pos;\n"
            + "    interp_tc = (texMatrix * in_tc).xy;\n"
            + "}\n";
    private static final String FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "varying vec2 interp_tc;\n"
            + "uniform samplerExternalOES oesTex;\n"
            + "void main() {\n"
            + "    gl_FragColor = texture2D(oesTex, interp_tc);\n"
            + "}\n";

    private final EglBase.Context sharedContext;
    private boolean mirror;
    private GlShader shader;
    private int texMatrixLoc = -1;
    private final int[] frameBuffer = new int[1];
    private final int[] frameTexture = new int[1];
    /**
     * Size the target texture was last allocated at; 0 x 0 means none yet and forces allocation on
     * the next convert.
     */
    private int fbWidth = 0;
    private int fbHeight = 0;

    public YuvConverter(EglBase.Context sharedContext, boolean mirror) {
        this.sharedContext = sharedContext;
        this.mirror = mirror;
    }

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    /**
     * Writes height rows of stride pixels (4 bytes each, RGBA) into buf, the texture scaled to
     * width x height.
     */
    public void convert(ByteBuffer buf, int width, int height, int stride, int textureId, float[] transformMatrix) {
        // Exactly stride*height*4 bytes passes: stride 640 by 480 rows needs 1228800 bytes.
        if (buf.capacity() < stride * height * 4) {
            throw new IllegalArgumentException("buffer too small: " + buf.capacity() + " < " + (stride * height * 4));
        }
        // The shader also marks whether any of the GL state exists, so the framebuffer and texture
        // names are generated together with it.
        if (shader == null) {
            shader = new GlShader(VERTEX_SHADER, FRAGMENT_SHADER);
            shader.useProgram();
            texMatrixLoc = shader.getUniformLocation("texMatrix");
            // Points the sampler at texture unit 0 once; the draw below binds the input texture to
            // that unit.
            GLES20.glUniform1i(shader.getUniformLocation("oesTex"), 0);
            GLES20.glGenFramebuffers(1, frameBuffer, 0);
            GLES20.glGenTextures(1, frameTexture, 0);
        }
        // The target is stride wide, not width wide, because the whole stride is read back.
        if (stride != fbWidth || height != fbHeight) {
            fbWidth = stride;
            fbHeight = height;
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, frameTexture[0]);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, fbWidth, fbHeight, 0,
                    GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer[0]);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                    GLES20.GL_TEXTURE_2D, frameTexture[0], 0);
        }
        shader.useProgram();
        shader.setVertexAttribArray("in_pos", 2, VERTICES);
        shader.setVertexAttribArray("in_tc", 2, mirror ? MIRRORED_TEX_COORDS : TEX_COORDS);
        GLES20.glUniformMatrix4fv(texMatrixLoc, 1, false, transformMatrix, 0);
        // Bound on every call, not only on allocation, because the framebuffer is unbound at the
        // end.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer[0]);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        // Only the first width columns are drawn; when stride is larger, the remaining columns are
        // read but not drawn by this call.
        GLES20.glViewport(0, 0, width, height);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // glReadPixels writes from the buffer's position, so rewinding puts the first pixel at
        // index 0.
        buf.rewind();
        GLES20.glReadPixels(0, 0, stride, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buf);
        // Unbinding sends later drawing on this context back to the default framebuffer.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        // Throws if any GL call above left an error set.
        GlUtil.checkNoGLES2Error("YuvConverter.convert");
    }

    public void finish() {
        // Blocks until every GL command issued so far on this context has completed.
        GLES20.glFinish();
    }

    public void release() {
        // Acts only after a convert has built the GL state; a second call does nothing.
        if (shader != null) {
            shader.release();
            shader = null;
            GLES20.glDeleteFramebuffers(1, frameBuffer, 0);
            GLES20.glDeleteTextures(1, frameTexture, 0);
            // Zeroing the size makes the next convert allocate storage for the new texture.
            fbWidth = 0;
            fbHeight = 0;
        }
    }
}
