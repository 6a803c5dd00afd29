package com.alberio.wsrtcsdk.utils.gl;

import com.alberio.wsrtcsdk.utils.gl.filter.GlFilter;

/**
 * A filter given by its fragment shader alone, over the pass-through vertex shader.
 */
public class ShaderFilter extends GlFilter {

    public ShaderFilter(String fragmentShader) {
        // The fragment shader has to read the varying "textureCoordinate" and sample
        // "inputImageTexture", the names the vertex shader and GlFilter bind.
        super(NO_FILTER_VERTEX_SHADER, fragmentShader);
    }
}
