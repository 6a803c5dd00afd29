/*
 * Smoothing filter that drives two uniforms. One is a distance normalization factor fixed at
 * construction; the other is a sampling step offset set from either the output size or a level.
 */
package com.alberio.wsrtcsdk.utils.gl;

import android.opengl.GLES20;

import com.alberio.wsrtcsdk.utils.gl.filter.GlFilter;

public class SmoothFilter extends GlFilter {

    private int distanceFactorLoc;
    private int singleStepOffsetLoc;

    private float distanceFactor = 1.0f;

    /**
     * Both constructors end here, so the field default of 1.0 is always replaced. The two-argument
     * constructor passes 2.6.
     */
    public SmoothFilter(float distanceFactor, String vertexShader, String fragmentShader) {
        super(vertexShader, fragmentShader);
        this.distanceFactor = distanceFactor;
    }

    public SmoothFilter(String vertexShader, String fragmentShader) {
        this(2.6f, vertexShader, fragmentShader);
    }

    /**
     * The step is two texels. A 720 by 1280 output gives 2/720 ≈ 0.00278 and 2/1280 ≈ 0.00156.
     */
    private void setTexelSize(final float w, final float h) {
        setFloatVec2(singleStepOffsetLoc, new float[] { 2.0f / w, 2.0f / h });
    }

    protected void initLocations() {
        distanceFactorLoc = GLES20.glGetUniformLocation(getProgram(), "distanceNormalizationFactor");
        singleStepOffsetLoc = GLES20.glGetUniformLocation(getProgram(), "singleStepOffset");
        setFloat(distanceFactorLoc, distanceFactor);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onInit() {
        super.onInit();
        initLocations();
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        setTexelSize(width, height);
    }

    /**
     * This shares singleStepOffset with setTexelSize, so whichever of setLevel and
     * onOutputSizeChanged runs last decides the offset. Level 5 gives 0.002 on both axes. Every
     * level from 10 up gives 0.004, the same value level 10 would give by the formula.
     */
    @Override
    public void setLevel(int level) {
        if (level < 10) {
            float singleStepOffset = 0.0004f * level;
            setFloatVec2(singleStepOffsetLoc, new float[] {singleStepOffset,singleStepOffset});
        } else {
            setFloatVec2(singleStepOffsetLoc, new float[] {0.004f,0.004f});
        }
    }
}
