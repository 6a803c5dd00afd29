/*
 * Chains GlFilters so each draws from the previous one's output texture and the last one's texture
 * is returned. Init, destroy, size changes and levels are passed to every member in list order.
 * The group builds no program of its own, and with drawToTexture off it allocates no framebuffer.
 */
package com.alberio.wsrtcsdk.utils.gl.filter;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs its filters one after another, each on the texture the previous one drew into.
 */
public class FilterGroup extends GlFilter {
    /**
     * Kept as the list passed in, so later changes to the caller's list change the chain.
     */
    protected final List<GlFilter> filters;
    private final FloatBuffer groupVertexBuffer;
    private final FloatBuffer groupTextureBuffer;

    public FilterGroup(List<GlFilter> filters) {
        this.filters = filters != null ? filters : new ArrayList<GlFilter>();
        // The group only forwards to its members, so it needs no framebuffer of its own.
        drawToTexture = false;
        groupVertexBuffer = ByteBuffer.allocateDirect(RotationUtil.CUBE.length * 4).order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        ((Buffer) groupVertexBuffer.put(RotationUtil.CUBE)).position(0);
        groupTextureBuffer = ByteBuffer.allocateDirect(RotationUtil.TEXTURE_COORDS.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        ((Buffer) groupTextureBuffer.put(RotationUtil.getRotation(Rotation.NORMAL, false, true))).position(0);
    }

    @Override
    protected void onInit() {
        boolean allInitialized = true;
        for (GlFilter filter : filters) {
            filter.init();
            allInitialized &= filter.isInitialized();
        }
        // The group counts as initialized only if every member built its program.
        initialized = allInitialized;
    }

    @Override
    protected void onDestroy() {
        for (GlFilter filter : filters) {
            filter.destroy();
        }
    }

    @Override
    public void onDisplaySizeChanged(int width, int height) {
        super.onDisplaySizeChanged(width, height);
        for (GlFilter filter : filters) {
            filter.onDisplaySizeChanged(width, height);
        }
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        for (GlFilter filter : filters) {
            filter.onOutputSizeChanged(width, height);
        }
    }

    public int onDrawFrame(int textureId) {
        // Uses the group's own quad and texture coordinates.
        return onDrawFrame(textureId, groupVertexBuffer, groupTextureBuffer);
    }

    @Override
    public int onDrawFrame(int textureId, FloatBuffer vertexBuffer, FloatBuffer textureBuffer) {
        int texture = textureId;
        for (GlFilter filter : filters) {
            // With an empty list the input texture comes back unchanged; a member that can't draw
            // passes its input through.
            texture = filter.onDrawFrame(texture, vertexBuffer, textureBuffer);
        }
        return texture;
    }

    @Override
    public void setLevel(int level) {
        for (GlFilter filter : filters) {
            filter.setLevel(level);
        }
    }

    public List<GlFilter> getFilters() {
        return filters;
    }
}
