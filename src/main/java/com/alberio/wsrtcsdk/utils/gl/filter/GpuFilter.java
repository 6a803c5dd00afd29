package com.alberio.wsrtcsdk.utils.gl.filter;

/**
 * Pass-through filter that draws into the framebuffer bound by the caller (the screen), not
 * into a texture of its own.
 */
public class GpuFilter extends GlFilter {

    /**
     * Otherwise the filter would render into its own texture instead of the framebuffer bound by
     * the caller.
     */
    public GpuFilter() {
        super(NO_FILTER_VERTEX_SHADER, NO_FILTER_FRAGMENT_SHADER);
        drawToTexture = false;
    }
}
