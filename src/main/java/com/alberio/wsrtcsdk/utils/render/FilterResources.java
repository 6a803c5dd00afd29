/*
 * Holds a filter and its two coordinate buffers and tears them down under the object's lock.
 */
package com.alberio.wsrtcsdk.utils.render;

import com.alberio.wsrtcsdk.utils.gl.filter.GlFilter;

import java.nio.Buffer;
import java.nio.FloatBuffer;

public class FilterResources {
    private FloatBuffer vertexBuffer;
    private FloatBuffer textureBuffer;
    private GlFilter filter;

    /**
     * Destroys the filter before dropping it. The null checks make a second call do nothing.
     */
    public synchronized void release() {
        if (filter != null) {
            filter.destroy();
            filter = null;
        }

        if (vertexBuffer != null) {
            ((Buffer) vertexBuffer).clear();
            vertexBuffer = null;
        }

        if (textureBuffer != null) {
            ((Buffer) textureBuffer).clear();
            textureBuffer = null;
        }
    }
}
