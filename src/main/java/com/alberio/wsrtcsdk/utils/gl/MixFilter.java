/*
 * Shader filter that blends by a uniform named mixturePercent. The percentage is stored in Java so
 * it can be resent once the program is built.
 */
package com.alberio.wsrtcsdk.utils.gl;

import android.opengl.GLES20;

public class MixFilter extends ShaderFilter {

    private int mixLoc;
    private float mixPercent;

    public MixFilter(String fragmentShader, float mixPercent) {
        super(fragmentShader);
        this.mixPercent = mixPercent;
    }

    /**
     * Until onInit has looked up mixLoc, the value goes to location 0, the field's default.
     * onInitialized resends it.
     */
    public void setMixPercent(float mixPercent) {
        this.mixPercent = mixPercent;
        setFloat(mixLoc, this.mixPercent);
    }

    @Override
    public void onInit() {
        super.onInit();
        mixLoc = GLES20.glGetUniformLocation(getProgram(), "mixturePercent");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        setMixPercent(mixPercent);
    }
}
