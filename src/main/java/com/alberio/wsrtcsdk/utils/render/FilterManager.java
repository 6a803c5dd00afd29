/*
 * Holds at most one effect filter, built by a factory from an integer id, and runs GL textures
 * through it. initFilter swaps in a new filter, falling back to id 0, then initializes it and
 * replays the sizes last given to setSize. processFrame draws the input texture through it with a
 * fixed quad and Rotation.NORMAL texture coordinates and returns the filter's output texture, or
 * the input unchanged when no filter exists. release destroys the filter and drops the buffers and
 * factory.
 */
package com.alberio.wsrtcsdk.utils.render;

import android.content.Context;

import com.alberio.wsrtcsdk.utils.gl.filter.GlFilter;
import com.alberio.wsrtcsdk.utils.gl.filter.Rotation;
import com.alberio.wsrtcsdk.utils.gl.filter.RotationUtil;
import com.alberio.wsrtcsdk.utils.filter.GPUImageFilterFactory;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class FilterManager {
    /**
     * Null until initFilter produces a filter, and again after release; while null, processFrame
     * passes frames through untouched.
     */
    private GlFilter filter = null;
    private GPUImageFilterFactory filterFactory = null;

    /**
     * Id actually in use, which becomes 0 instead of the requested type when the factory could not
     * build that type.
     */
    private int filterId = 0;
    /**
     * Sizes start at 0 and hold the last values from setSize; every newly created filter receives
     * them.
     */
    private int displayWidth = 0;
    private int displayHeight = 0;
    private int outputWidth = 0;
    private int outputHeight = 0;

    /**
     * Direct native-order buffers, as GL vertex attribute pointers expect, left at position 0 so
     * the filter reads from the start.
     */
    private FloatBuffer vertexBuffer;
    private FloatBuffer texCoordBuffer;


    public FilterManager() {
        filterFactory = new GPUImageFilterFactory("wsfilter");

        vertexBuffer = ByteBuffer.allocateDirect(RotationUtil.VERTEX_COORDS.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        vertexBuffer.put(RotationUtil.VERTEX_COORDS).position(0);

        texCoordBuffer = ByteBuffer.allocateDirect(RotationUtil.TEXTURE_COORDS.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        texCoordBuffer.put(RotationUtil.getTextureCoords(Rotation.NORMAL, false, true)).position(0);
    }

    public int processFrame(int texture) {
        int outTexture;
        if (filter != null) {
            outTexture = filter.onDrawFrame(texture, vertexBuffer, texCoordBuffer);
        } else {
            outTexture = texture;
        }

        return outTexture;
    }

    /**
     * Returns -1 only when a filter exists but reports it is not initialized. Returns 0 when it
     * initialized, and also when neither the requested id nor id 0 produced a filter, in which
     * case frames pass through.
     */
    public int initFilter(int filterType, final Context context) {
        filterId = filterType;

        // The previous filter is destroyed before its replacement is built, so repeated calls do
        // not pile up filters.
        if (filter != null) {
            filter.destroy();
            filter = null;
        }


        filter = filterFactory.createFilter(filterId, context);

        // Fall back to the default filter when the requested one is unavailable
        if (filter == null) {
            filterId = 0;
            filter = filterFactory.createFilter(filterId, context);
        }

        if (filter != null) {
            filter.init();
            filter.onDisplaySizeChanged(displayWidth, displayHeight);
            filter.onOutputSizeChanged(outputWidth, outputHeight);
        }

        if (filter != null && !filter.isInitialized()) {
            return -1;
        }

        return 0;
    }

    public void reset() {
    }


    /**
     * Identical sizes are ignored; any change re-runs init on the current filter before handing it
     * the new sizes, the same sequence initFilter uses.
     */
    public void setSize(int displayWidth, int displayHeight, int outputWidth, int outputHeight) {
        if (this.displayWidth == displayWidth && this.displayHeight == displayHeight && this.outputWidth == outputWidth && this.outputHeight == outputHeight) {
            return;
        }

        this.displayWidth = displayWidth;
        this.displayHeight = displayHeight;
        this.outputWidth = outputWidth;
        this.outputHeight = outputHeight;

        if (filter != null) {
            filter.init();
            filter.onDisplaySizeChanged(this.displayWidth, this.displayHeight);
            filter.onOutputSizeChanged(outputWidth, outputHeight);
        }
    }

    public int getFilterId() {
        return filterId;
    }

    /**
     * Forwarded only when a filter exists, so a level set before initFilter is not remembered.
     */
    public void setLevel(int level) {
        if (filter != null) {
            filter.setLevel(level);
        }
    }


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

        filterFactory = null;
    }
}
