/*
 * Base for the OpenGL ES 2 filters. init compiles a vertex and a fragment shader into a program.
 * onOutputSizeChanged sizes an optional framebuffer and texture, and onDrawFrame draws a
 * four-vertex triangle strip from the given coordinates. Calls need a current GL context, in the
 * order init, onOutputSizeChanged, then onDrawFrame; destroy frees the program and the
 * framebuffer. Subclasses hook in at onInit, onInitialized, onDestroy and around glDrawArrays, and
 * set uniforms through the setters.
 */
package com.alberio.wsrtcsdk.utils.gl.filter;

import android.graphics.PointF;
import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.FloatBuffer;

/**
 * A GL program drawn over a full quad. Unless it draws to the screen (see GpuFilter), a filter
 * renders into its own framebuffer texture of the output size and returns that texture, so
 * filters can be chained. Without a program or an output size, the input texture is returned.
 */
public class GlFilter {
    /**
     * Positions pass through unchanged, so the vertex buffer must already be in clip space.
     */
    public static final String NO_FILTER_VERTEX_SHADER = "attribute vec4 position;\n" +
            "attribute vec4 inputTextureCoordinate;\n" +
            " \n" +
            "varying vec2 textureCoordinate;\n" +
            " \n" +
            "void main()\n" +
            "{\n" +
            "    gl_Position = position;\n" +
            "    textureCoordinate = inputTextureCoordinate.xy;\n" +
            "}";
    public static final String NO_FILTER_FRAGMENT_SHADER = "varying highp vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "void main()\n" +
            "{\n" +
            "     gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "}";

    private final String vertexShader;
    private final String fragmentShader;
    /**
     * 0 until onInit builds it, and again after destroy.
     */
    private int program;
    protected int positionLoc;
    protected int inputTextureLoc;
    protected int texCoordLoc;
    protected int outputWidth;
    protected int outputHeight;
    protected int displayWidth;
    protected int displayHeight;
    protected boolean initialized;
    /**
     * When false the filter draws into whatever framebuffer is bound and allocates none.
     */
    protected boolean drawToTexture = true;
    /**
     * One-element arrays so they go straight to the glGen and glDelete calls; null when none is
     * allocated.
     */
    private int[] frameBuffers;
    private int[] frameBufferTextures;

    public GlFilter() {
        this(NO_FILTER_VERTEX_SHADER, NO_FILTER_FRAGMENT_SHADER);
    }

    public GlFilter(String vertexShader, String fragmentShader) {
        this.vertexShader = vertexShader;
        this.fragmentShader = fragmentShader;
    }

    public void init() {
        // onInitialized runs after onInit so subclasses can set uniforms on a built program.
        onInit();
        onInitialized();
    }

    protected void onInit() {
        program = ShaderUtil.createProgram(vertexShader, fragmentShader);
        // A program id of 0 leaves initialized false, and onDrawFrame then returns its input
        // unchanged.
        initialized = program != 0;
        positionLoc = GLES20.glGetAttribLocation(program, "position");
        inputTextureLoc = GLES20.glGetUniformLocation(program, "inputImageTexture");
        texCoordLoc = GLES20.glGetAttribLocation(program, "inputTextureCoordinate");
    }

    protected void onInitialized() {
    }

    public final void destroy() {
        // The framebuffer is freed before onDestroy runs, so a subclass's onDestroy can't rely on
        // it.
        initialized = false;
        GLES20.glDeleteProgram(program);
        program = 0;
        destroyFrameBuffer();
        onDestroy();
    }

    protected void onDestroy() {
    }

    public boolean isInitialized() {
        return initialized;
    }

    public int getProgram() {
        return program;
    }

    public void onDisplaySizeChanged(int width, int height) {
        displayWidth = width;
        displayHeight = height;
    }

    public void onOutputSizeChanged(int width, int height) {
        outputWidth = width;
        outputHeight = height;
        if (!drawToTexture) {
            return;
        }
        // The old framebuffer is deleted on every call, even when the size is the same.
        destroyFrameBuffer();
        // A zero size leaves the filter without a framebuffer, so onDrawFrame returns its input
        // until a positive size comes.
        if (width <= 0 || height <= 0) {
            return;
        }
        frameBuffers = new int[1];
        frameBufferTextures = new int[1];
        GLES20.glGenFramebuffers(1, frameBuffers, 0);
        GLES20.glGenTextures(1, frameBufferTextures, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, frameBufferTextures[0]);
        // Allocates width x height RGBA storage with no initial data; linear filtering and edge
        // clamping suit sampling it as the next filter's input.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffers[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, frameBufferTextures[0], 0);
        // Unbinds both so later GL calls don't draw into or change this filter's target.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    private void destroyFrameBuffer() {
        if (frameBufferTextures != null) {
            GLES20.glDeleteTextures(1, frameBufferTextures, 0);
            frameBufferTextures = null;
        }
        if (frameBuffers != null) {
            GLES20.glDeleteFramebuffers(1, frameBuffers, 0);
            frameBuffers = null;
        }
    }

    /** The framebuffer this filter draws into, or 0 when it has none. */
    public int getFrameBuffer() {
        return frameBuffers != null ? frameBuffers[0] : 0;
    }

    /**
     * Draws textureId and returns the texture drawn into; textureId itself when nothing could be
     * drawn or when the filter draws to the bound framebuffer.
     */
    public int onDrawFrame(int textureId, FloatBuffer vertexBuffer, FloatBuffer textureBuffer) {
        if (!initialized) {
            return textureId;
        }
        // Three cases: draw to this filter's texture, draw to the bound framebuffer when
        // drawToTexture is false, or skip when a texture target has no framebuffer yet.
        boolean toTexture = drawToTexture && frameBuffers != null;
        if (drawToTexture && !toTexture) {
            return textureId;
        }
        if (toTexture) {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffers[0]);
            // The viewport is set only for the texture target; drawing to the bound framebuffer
            // keeps the caller's viewport.
            GLES20.glViewport(0, 0, outputWidth, outputHeight);
        }
        GLES20.glUseProgram(program);
        ((Buffer) vertexBuffer).position(0);
        // Two floats per vertex; the buffers are rewound first because glVertexAttribPointer reads
        // from their current position.
        GLES20.glVertexAttribPointer(positionLoc, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        GLES20.glEnableVertexAttribArray(positionLoc);
        ((Buffer) textureBuffer).position(0);
        GLES20.glVertexAttribPointer(texCoordLoc, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
        GLES20.glEnableVertexAttribArray(texCoordLoc);
        // A textureId of -1 skips binding an input texture and setting the sampler.
        if (textureId != -1) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
            GLES20.glUniform1i(inputTextureLoc, 0);
        }
        onDrawArraysPre();
        // Four vertices as a strip make the two triangles of the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        onDrawArraysAfter();
        GLES20.glDisableVertexAttribArray(positionLoc);
        GLES20.glDisableVertexAttribArray(texCoordLoc);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        if (toTexture) {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            // The returned texture belongs to this filter: its next draw overwrites it, and
            // destroy or the next size change deletes it.
            return frameBufferTextures[0];
        }
        return textureId;
    }

    protected void onDrawArraysPre() {
    }

    protected void onDrawArraysAfter() {
    }

    /** Filters without an adjustable strength ignore the level. */
    public void setLevel(int level) {
    }

    // The uniform setters write at once, on the calling thread, into this filter's program.

    protected void setInteger(int location, int intValue) {
        // Switches the current program to this filter's and leaves it in use after the call.
        GLES20.glUseProgram(program);
        GLES20.glUniform1i(location, intValue);
    }

    protected void setFloat(int location, float floatValue) {
        GLES20.glUseProgram(program);
        GLES20.glUniform1f(location, floatValue);
    }

    protected void setFloatVec2(int location, float[] arrayValue) {
        GLES20.glUseProgram(program);
        GLES20.glUniform2fv(location, 1, arrayValue, 0);
    }

    protected void setFloatVec3(int location, float[] arrayValue) {
        GLES20.glUseProgram(program);
        GLES20.glUniform3fv(location, 1, arrayValue, 0);
    }

    protected void setFloatVec4(int location, float[] arrayValue) {
        GLES20.glUseProgram(program);
        GLES20.glUniform4fv(location, 1, arrayValue, 0);
    }

    protected void setFloatArray(int location, float[] arrayValue) {
        GLES20.glUseProgram(program);
        GLES20.glUniform1fv(location, arrayValue.length, arrayValue, 0);
    }

    protected void setPoint(int location, PointF point) {
        GLES20.glUseProgram(program);
        GLES20.glUniform2fv(location, 1, new float[]{point.x, point.y}, 0);
    }

    protected void setUniformMatrix3f(int location, float[] matrix) {
        GLES20.glUseProgram(program);
        GLES20.glUniformMatrix3fv(location, 1, false, matrix, 0);
    }

    protected void setUniformMatrix4f(int location, float[] matrix) {
        GLES20.glUseProgram(program);
        GLES20.glUniformMatrix4fv(location, 1, false, matrix, 0);
    }
}
