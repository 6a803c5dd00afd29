/*
 * Renders one textured quad with a GLSL program into an offscreen framebuffer. The no-argument
 * constructor supplies a pass-through shader pair that copies the input texture, and subclasses
 * pass their own shaders and extend onInit and onDestroy. Callers call init on the GL thread to
 * build the program and look up its locations, then onOutputSizeChanged to set the viewport size,
 * then drawFrame once per frame. destroy deletes the program. Each draw empties the task queue
 * while the program is already in use.
 */
package com.alberio.wsrtcsdk.utils.gl;

import android.opengl.GLES20;

import com.alberio.wsrtcsdk.utils.gl.filter.RotationUtil;
import com.alberio.wsrtcsdk.utils.gl.filter.Rotation;
import com.alberio.wsrtcsdk.utils.gl.filter.ShaderUtil;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.LinkedList;

public class BaseFilter {

    /**
     * Set only by onInit, when the program links to a nonzero handle, and cleared by destroy.
     * drawFrame draws nothing while it is false.
     */
    protected boolean initialized;

    protected int program;

    private final String vertexShader;
    private final String fragmentShader;
    protected FloatBuffer vertexBuffer;
    protected FloatBuffer textureBuffer;
    protected int positionLoc;
    protected int inputTextureLoc;
    protected int texCoordLoc;
    /**
     * Viewport size used by drawFrame. It stays 0 by 0 until onOutputSizeChanged is called.
     */
    protected int outputWidth;
    protected int outputHeight;

    private int frameCount = 0;

    private final LinkedList<Runnable> runOnDrawQueue = new LinkedList<Runnable>();


    public BaseFilter() {
        this("attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\n \nvarying vec2 textureCoordinate;\n \nvoid main()\n{\n    gl_Position = position;\n    textureCoordinate = inputTextureCoordinate.xy;\n}",
                "varying highp vec2 textureCoordinate;\nuniform sampler2D inputImageTexture;\nvoid main()\n{\n     gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n}");
    }

    public BaseFilter(String vertexShader, String fragmentShader) {
        this.vertexShader = vertexShader;
        this.fragmentShader = fragmentShader;

        // glVertexAttribPointer reads from client memory, so the buffer is direct and in native
        // byte order, with 4 bytes per float. position(0) rewinds it after put so GL reads from
        // the first float.
        vertexBuffer = ByteBuffer.allocateDirect(RotationUtil.CUBE.length * 4).order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        ((Buffer) vertexBuffer.put(RotationUtil.CUBE)).position(0);
        // Texture coordinates come from RotationUtil for Rotation.NORMAL with the flags shown. The
        // buffer is sized by TEXTURE_COORDS, so the rotated array must not be longer than that.
        textureBuffer = ByteBuffer.allocateDirect(RotationUtil.TEXTURE_COORDS.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        ((Buffer) textureBuffer.put(RotationUtil.getRotation(Rotation.NORMAL, false, true))).position(0);
    }

    public void init() {
        onInit();
    }

    public void onOutputSizeChanged(int width, int height) {
        outputWidth = width;
        outputHeight = height;
    }

    /**
     * Draws into frameBuffers[0]; a null or empty array makes the call do nothing. With
     * canClearBuffer false, the quad is alpha-blended over what the framebuffer already holds. A
     * textureId of -1 skips binding a texture and setting the sampler uniform, so the shader
     * samples whatever is bound at that point.
     */
    public void drawFrame(int textureId, FloatBuffer cubeBuffer, final int[] frameBuffers, boolean canClearBuffer) {
        if (frameBuffers != null && frameBuffers.length != 0) {
            GLES20.glViewport(0, 0, outputWidth, outputHeight);
            GLES20.glClearColor(0.f, 0.f, 0.f, 0.0f);
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffers[0]);
            if (canClearBuffer) {
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            }
            GLES20.glUseProgram(program);
            runOnDraw();

            // When the program failed to build, the pass ends after the queued tasks without
            // drawing anything.
            if (!initialized) {
                return;
            }

            ((Buffer) cubeBuffer).position(0);
            // Each vertex takes 2 floats and 4 vertices are drawn as a triangle strip, so
            // cubeBuffer must hold at least 8 floats. Its position is reset because GL reads from
            // the buffer's current position.
            GLES20.glVertexAttribPointer(positionLoc, 2, GLES20.GL_FLOAT, false, 0, cubeBuffer);
            GLES20.glEnableVertexAttribArray(positionLoc);
            ((Buffer) textureBuffer).position(0);
            GLES20.glVertexAttribPointer(texCoordLoc, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
            GLES20.glEnableVertexAttribArray(texCoordLoc);
            if (textureId != -1) {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);

                GLES20.glUniform1i(inputTextureLoc, 0);
            }
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            GLES20.glDisableVertexAttribArray(positionLoc);
            GLES20.glDisableVertexAttribArray(texCoordLoc);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            GLES20.glDisable(GLES20.GL_BLEND);

            // Blocks until all issued GL commands finish, so the framebuffer contents are complete
            // when drawFrame returns.
            GLES20.glFinish();
        }
    }

    /**
     * Locations are looked up even when linking failed, and those lookups then give -1.
     */
    protected void onInit() {
        program = ShaderUtil.createProgram(vertexShader, fragmentShader);
        initialized = program != 0;
        positionLoc = GLES20.glGetAttribLocation(program, "position");
        inputTextureLoc = GLES20.glGetUniformLocation(program, "inputImageTexture");
        texCoordLoc = GLES20.glGetAttribLocation(program, "inputTextureCoordinate");
    }

    /**
     * Final, so the order stays fixed: drawing is disabled first, then the program is deleted,
     * then the subclass hook runs.
     */
    public final void destroy() {
        initialized = false;
        GLES20.glDeleteProgram(program);
        onDestroy();
    }

    protected void onDestroy() {
    }

    // Runs the queued tasks on the GL thread before drawing.
    protected void runOnDraw() {
        while (!runOnDrawQueue.isEmpty()) {
            runOnDrawQueue.removeFirst().run();
        }
    }

    public boolean isInitialized() {
        return initialized;
    }
}
