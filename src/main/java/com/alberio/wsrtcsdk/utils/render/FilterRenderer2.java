/*
 * Draws a texture through one GpuFilter onto the current target, keeping a vertex quad scaled for
 * aspect ratio and texture coordinates that can be mirrored. The filter is created in the
 * constructor, but init must run before drawFrame. setSize and setFlipped rewrite their buffer
 * only when their inputs change, so they can be called every frame. release destroys the filter
 * and drops both buffers.
 */
package com.alberio.wsrtcsdk.utils.render;

import com.alberio.wsrtcsdk.utils.ALog;
import com.alberio.wsrtcsdk.utils.gl.filter.GpuFilter;
import com.alberio.wsrtcsdk.utils.gl.filter.Rotation;
import com.alberio.wsrtcsdk.utils.gl.filter.RotationUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class FilterRenderer2 {

    private int reserved = 0;
    private int displayWidth = 0;
    private int displayHeight = 0;
    private int outputWidth = 0;
    private int outputHeight = 0;
    private GpuFilter filter;

    private FloatBuffer vertexBuffer;
    private FloatBuffer texCoordBuffer;

    /**
     * Matches the coordinates currently in texCoordBuffer; false matches the unmirrored
     * coordinates the constructor writes.
     */
    private boolean flipped;

    public FilterRenderer2() {
        filter = new GpuFilter();

        vertexBuffer = ByteBuffer.allocateDirect(RotationUtil.QUAD_VERTEX_COORDS.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        vertexBuffer.put(RotationUtil.QUAD_VERTEX_COORDS).position(0);

        texCoordBuffer = ByteBuffer.allocateDirect(RotationUtil.TEXTURE_COORDS.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        texCoordBuffer.put(RotationUtil.getTextureCoords(Rotation.NORMAL, false, true)).position(0);

        flipped = false;
    }

    public void init() {
        filter.init();
    }

    public void drawFrame(int texture) {
        filter.onDrawFrame(texture, vertexBuffer, texCoordBuffer);
    }

    public void setSize(int displayWidth, int displayHeight, int outputWidth, int outputHeight) {
        if (this.displayWidth == displayWidth && this.displayHeight == displayHeight
                && this.outputWidth == outputWidth && this.outputHeight == outputHeight) {
            return;
        }
        ALog.e("VideoMagicFilter", "width = " + displayWidth + " , height "
                + displayHeight);
        this.displayWidth = displayWidth;
        this.displayHeight = displayHeight;
        this.outputWidth = outputWidth;
        this.outputHeight = outputHeight;

        filter.onOutputSizeChanged(this.outputWidth, this.outputHeight);
        filter.onDisplaySizeChanged(this.displayWidth, this.displayHeight);

        // When the aspect ratios differ, shrink the quad so the image keeps its proportions
        if (displayWidth * outputHeight != displayHeight * outputWidth && displayWidth != 0 && displayHeight != 0 && outputWidth != 0 && outputHeight != 0) {
            float scaleX = 1.0F;
            float scaleY = 1.0F;
            // The scale is the larger aspect ratio divided by the smaller, so it is at least 1 and
            // the quad extends past the -1..1 clip range on one axis. Example: output 1920x1080
            // (ratio 1.78) over display 1080x1080 (ratio 1) gives scaleX = 1080*1920/(1080*1080) ≈
            // 1.78 and scaleY = 1.
            float ratio = (float) this.outputWidth / (float) this.outputHeight;
            if (ratio > (float) this.displayWidth / (float) this.displayHeight) {
                scaleX = (float) this.displayHeight * (float) this.outputWidth / ((float) this.outputHeight * (float) this.displayWidth);
            } else {
                scaleY = (float) this.displayWidth * (float) this.outputHeight / ((float) this.outputWidth * (float) this.displayHeight);
            }

            // clear resets position and limit before the eight corner values are written;
            // position(0) then rewinds for the draw.
            this.vertexBuffer.clear();
            float[] vertices = new float[]{-scaleX, -scaleY, scaleX, -scaleY, -scaleX, scaleY, scaleX, scaleY};
            this.vertexBuffer.put(vertices).position(0);
        } else {
            // Equal ratios or an unset size restore the unscaled full-screen quad.
            this.vertexBuffer.clear();
            this.vertexBuffer.put(RotationUtil.QUAD_VERTEX_COORDS).position(0);
        }
    }

    /**
     * Returns early when unchanged. Otherwise it overwrites the coordinates from position 0, where
     * the previous put left the buffer.
     */
    public void setFlipped(boolean flipped) {
        if (this.flipped == flipped) {
            return;
        }

        this.flipped = flipped;
        if (flipped) {
            texCoordBuffer.put(RotationUtil.getTextureCoords(Rotation.NORMAL, true, true)).position(0);
        } else {
            texCoordBuffer.put(RotationUtil.getTextureCoords(Rotation.NORMAL, false, true)).position(0);
        }
    }

    /**
     * Synchronized and null-guarded, so a second call does nothing; init, drawFrame and the
     * setters must not be used afterwards because filter and the buffers are null.
     */
    public synchronized void release() {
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
    }
}
