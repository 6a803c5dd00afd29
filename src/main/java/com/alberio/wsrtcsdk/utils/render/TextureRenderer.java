/*
 * Draws a 2D texture as a quad filling a chosen viewport, using a pass-through fragment shader and
 * texture coordinates multiplied by a caller-supplied 4x4 matrix. Compiled programs are cached per
 * fragment-shader String instance. The first drawTexture compiles the program and binds its
 * attributes, and later calls only switch to that program and upload the matrix. Every method
 * issues GLES20 commands and so needs a current GL context; release frees every cached program and
 * empties the cache.
 */
package com.alberio.wsrtcsdk.utils.render;

import android.opengl.GLES20;

import java.nio.FloatBuffer;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

import org.webrtc.GlShader;
import org.webrtc.GlUtil;

public class TextureRenderer {
    /**
     * Shared by all instances. Triangle-strip order is bottom-left, bottom-right, top-left,
     * top-right, so two triangles cover the whole clip space.
     */
    private static final FloatBuffer vertexBuffer = GlUtil.createFloatBuffer(new float[]{
            -1.0F, -1.0F,
            1.0F, -1.0F,
            -1.0F, 1.0F,
            1.0F, 1.0F,});
    /**
     * Same corner order as the vertices, mapping the full 0..1 texture onto the quad before
     * texMatrix is applied.
     */
    private static final FloatBuffer texCoordBuffer = GlUtil.createFloatBuffer(new float[]{
            0.0F, 0.0F,
            1.0F, 0.0F,
            0.0F, 1.0F,
            1.0F, 1.0F});
    /**
     * IdentityHashMap compares keys by reference, not content. The shader source in drawTexture is
     * a constant expression, which Java interns, so every call finds the same entry.
     */
    private final Map<String, TextureRenderer.ShaderProgram> programs = new IdentityHashMap();

    private void drawQuad(int x, int y, int width, int height) {
        GLES20.glViewport(x, y, width, height);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    /**
     * On a cache miss the program is compiled and its uniform and the static quad buffers are set
     * up once; cache hits depend on that one-time setup still holding.
     */
    private void drawWithFragmentShader(String fsSrc, float[] texMatrix) {
        TextureRenderer.ShaderProgram program;
        if (this.programs.containsKey(fsSrc)) {
            program = this.programs.get(fsSrc);
        } else {
            program = new TextureRenderer.ShaderProgram(fsSrc);
            this.programs.put(fsSrc, program);
            program.shader.useProgram();
            GLES20.glUniform1i(program.shader.getUniformLocation(""), 0);
            GlUtil.checkNoGLES2Error("Initialize fragment shader uniform values.");
            program.shader.setVertexAttribArray("in_pos", 2, vertexBuffer);
            program.shader.setVertexAttribArray("", 2, texCoordBuffer);
        }

        program.shader.useProgram();
        // Uploaded on every draw because the matrix may change per frame; GLES2 requires transpose
        // false, so texMatrix must be column-major.
        GLES20.glUniformMatrix4fv(program.texMatrixLocation, 1, false, texMatrix, 0);
    }

    /**
     * Releases every cached program; after clear, the next draw compiles again.
     */
    public void release() {
        Iterator iterator = this.programs.values().iterator();

        while (iterator.hasNext()) {
            TextureRenderer.ShaderProgram program = (TextureRenderer.ShaderProgram) iterator.next();
            program.shader.release();
        }

        this.programs.clear();
    }

    /**
     * The background is cleared to transparent black only when bgIsBlack; otherwise the quad is
     * drawn over existing content. When useBlend is set, blending uses source alpha and is
     * switched off again at the end.
     */
    public void drawTexture(int texture, float[] texMatrix, int width, int height, int x, int y, int viewportWidth, int viewportHeight, boolean bgIsBlack, boolean useBlend) {
        GLES20.glClearColor(0.0F, 0.0F, 0.0F, 0.0F);
        if (bgIsBlack) {
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        }

        if (useBlend) {
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        }


        String frameShader = "" +
                "precision mediump float;\n" +
                "varying vec2 interp_tc;\n" +
                "\n" +
                "uniform sampler2D oes_tex;\n" +
                "\n" +
                "void main() {\n" +
                "  gl_FragColor = texture2D(oes_tex, interp_tc);\n" +
                "}\n";


        this.drawWithFragmentShader(
                frameShader
                , texMatrix);
        // The texture is bound to unit 0 as GL_TEXTURE_2D for the draw and unbound afterwards.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        // The viewport, not width and height, decides where the quad lands: it fills viewportWidth
        // x viewportHeight starting at x, y.
        this.drawQuad(x, y, viewportWidth, viewportHeight);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        if (useBlend) {
            GLES20.glDisable(GLES20.GL_BLEND);
        }

    }

    /**
     * Pairs a compiled program with the location of its texMatrix uniform, looked up once at
     * construction.
     */
    private static class ShaderProgram {
        public final GlShader shader;
        public final int texMatrixLocation;

        public ShaderProgram(String fragmentShader) {
            this.shader = new GlShader("" +
                    "varying vec2 interp_tc;\n" +
                    "attribute vec4 in_pos;\n" +
                    "attribute vec4 in_tc;\n" +
                    "\n" +
                    "uniform mat4 texMatrix;\n" +
                    "\n" +
                    "void main() {\n" +
                    "    gl_Position = in_pos;\n" +
                    "    interp_tc = (texMatrix * in_tc).xy;\n" +
                    "}\n", fragmentShader);
            this.texMatrixLocation = this.shader.getUniformLocation("texMatrix");
        }
    }
}
