/*
 * Filter group that owns its own vertex and texture coordinate buffers. Callers draw a frame by
 * texture id alone, and every draw through onDrawFrame(int) uses the same fixed geometry and
 * NORMAL-rotation coordinates.
 */
package com.alberio.wsrtcsdk.utils.gl;

import com.alberio.wsrtcsdk.utils.gl.filter.FilterGroup;
import com.alberio.wsrtcsdk.utils.gl.filter.GlFilter;
import com.alberio.wsrtcsdk.utils.gl.filter.Rotation;
import com.alberio.wsrtcsdk.utils.gl.filter.RotationUtil;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.List;

public class StandardFilterGroup extends FilterGroup {
    private FloatBuffer vertexBuffer;
    private FloatBuffer textureBuffer;

    public StandardFilterGroup(List<GlFilter> globalFilters) {
        super(globalFilters);
        // Direct buffers in native byte order, 4 bytes per float, rewound to position 0 after
        // filling so drawing reads from the start.
        vertexBuffer = ByteBuffer.allocateDirect(RotationUtil.CUBE.length * 4).order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        ((Buffer) vertexBuffer.put(RotationUtil.CUBE)).position(0);
        textureBuffer = ByteBuffer.allocateDirect(RotationUtil.TEXTURE_COORDS.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        ((Buffer) textureBuffer.put(RotationUtil.getRotation(Rotation.NORMAL, false, true))).position(0);
    }

    /**
     * Returns whatever the three-argument group draw returns for this texture.
     */
    @Override
    public int onDrawFrame(int textureId) {
        return super.onDrawFrame(textureId, vertexBuffer, textureBuffer);
    }
}
