/*
 * Wraps GlFilter so that a null vertex or fragment shader source is replaced by a built-in
 * pass-through shader. Together the two default shaders draw the input texture without change.
 * getUniformLocation looks up uniforms in the filter's program, and the returned location is what
 * the uniform setters take. The setter and lifecycle overrides call straight through to GlFilter.
 * The two draw hooks are overridden as no-ops, so subclasses can run work before and after the
 * draw call.
 */
package com.alberio.wsrtcsdk.sdk.common;

import android.graphics.PointF;
import android.opengl.GLES20;

import com.alberio.wsrtcsdk.utils.gl.filter.GlFilter;

public class WSVideoFilter extends GlFilter {

    /**
     * Passes each vertex position through unchanged and hands the xy of inputTextureCoordinate to
     * the fragment stage as textureCoordinate.
     */
    private final static String DEFAULT_VERTEX_SHADER = "attribute vec4 position;\n" +
            "attribute vec4 inputTextureCoordinate;\n" +
            " \n" +
            "varying vec2 textureCoordinate;\n" +
            " \n" +
            "void main()\n" +
            "{\n" +
            "    gl_Position = position;\n" +
            "    textureCoordinate = inputTextureCoordinate.xy;\n" +
            "}";
    /**
     * Samples inputImageTexture at the interpolated textureCoordinate. With the default vertex
     * shader, each pixel of the input is copied unchanged.
     */
    private final static String DEFAULT_FRAGMENT_SHADER = "varying highp vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "void main()\n" +
            "{\n" +
            "     gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "}";

    /**
     * Each shader falls back on its own. For example, (customVertex, null) keeps the caller's
     * vertex shader and pairs it with the default fragment shader. A custom half must then declare
     * the varying textureCoordinate that the default half uses, or the program will not link.
     */
    public WSVideoFilter(String vertexShader, String fragmentShader){
        super(vertexShader == null ? DEFAULT_VERTEX_SHADER : vertexShader,
                fragmentShader == null ? DEFAULT_FRAGMENT_SHADER : fragmentShader);
    }

    /**
     * Needs the GL context current on the calling thread. GL returns -1 when the name is not an
     * active uniform in the program, for example a uniform the shader declares but never uses.
     */
    protected int getUniformLocation(String name){
        return GLES20.glGetUniformLocation(getProgram(), name);
    }

    /**
     * These setter overrides add no behaviour beyond GlFilter. Their location argument is normally
     * a value from getUniformLocation.
     */
    @Override
    protected void setFloat(int location, float floatValue) {
        super.setFloat(location, floatValue);
    }

    @Override
    protected void setPoint(int location, PointF point) {
        super.setPoint(location, point);
    }

    @Override
    protected void setFloatVec2(int location, float[] arrayValue) {
        super.setFloatVec2(location, arrayValue);
    }

    @Override
    protected void setFloatArray(int location, float[] arrayValue) {
        super.setFloatArray(location, arrayValue);
    }

    @Override
    protected void setInteger(int location, int intValue) {
        super.setInteger(location, intValue);
    }

    @Override
    protected void setFloatVec3(int location, float[] arrayValue) {
        super.setFloatVec3(location, arrayValue);
    }

    @Override
    protected void setFloatVec4(int location, float[] arrayValue) {
        super.setFloatVec4(location, arrayValue);
    }

    @Override
    protected void setUniformMatrix3f(int location, float[] matrix) {
        super.setUniformMatrix3f(location, matrix);
    }

    @Override
    protected void setUniformMatrix4f(int location, float[] matrix) {
        super.setUniformMatrix4f(location, matrix);
    }

    @Override
    protected void onInit() {
        super.onInit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Replaces GlFilter's post-draw hook with an empty body. A subclass that needs to unbind or
     * reset state after drawing overrides this method, and onDrawArraysPre for setup before
     * drawing.
     */
    @Override
    protected void onDrawArraysAfter() {

    }

    @Override
    protected void onDrawArraysPre() {

    }


    @Override
    public void onInitialized() {
        super.onInitialized();
    }
}
