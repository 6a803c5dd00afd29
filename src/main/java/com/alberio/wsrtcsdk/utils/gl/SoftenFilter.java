/*
 * Softening filter that uses the standard pass-through vertex shader and a caller-given fragment
 * shader. It sets fixed params, a step offset from the output size and a strength from the level.
 */
package com.alberio.wsrtcsdk.utils.gl;

import android.opengl.GLES20;

import com.alberio.wsrtcsdk.utils.gl.filter.GlFilter;

public class SoftenFilter extends GlFilter {
    private int singleStepOffsetLoc;
    private int paramsLoc;
    private int paramLoc;

    public SoftenFilter(String fragmentShader) {
        super("attribute vec4 position;\n" +
                "attribute vec4 inputTextureCoordinate;\n" +
                " \n" +
                "varying vec2 textureCoordinate;\n" +
                " \n" +
                "void main()\n" +
                "{\n" +
                "    gl_Position = position;\n" +
                "    textureCoordinate = inputTextureCoordinate.xy;\n" +
                "}", fragmentShader);
    }

    /**
     * The step is two texels, e.g. 2/1080 ≈ 0.00185 for a width of 1080.
     */
    private void setTexelSize(final float w, final float h) {
        setFloatVec2(singleStepOffsetLoc, new float[] { 2.0f / w, 2.0f / h });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onInit() {
        super.onInit();
        singleStepOffsetLoc = GLES20.glGetUniformLocation(getProgram(), "singleStepOffset");
        paramsLoc = GLES20.glGetUniformLocation(getProgram(), "params");
        paramLoc = GLES20.glGetUniformLocation(getProgram(), "param");
        // The params vector is set once at init to constant values, and nothing here changes it
        // later.
        setFloatVec4(paramsLoc, new float[] { 0.6f, 0.8f, 0.25f, 0.25f });
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        setTexelSize(width, height);
    }

    /**
     * While 0.7 × level stays below 10, the strength is 0.7 × level scaled by 0.1, so level 5
     * gives 0.35 and level 14 gives 0.98. From level 15 (10.5) on, it is fixed at 0.7. Negative
     * levels clamp to 0.
     */
    @Override
    public void setLevel(int level) {

        float param = 0.7f * level;
        if (param < 10) {
            param = param * 0.1f;
            setFloat(paramLoc, (param > 0.0f) ? param : 0.0f);
        } else {
            setFloat(paramLoc, 0.7f);
        }
    }

}
