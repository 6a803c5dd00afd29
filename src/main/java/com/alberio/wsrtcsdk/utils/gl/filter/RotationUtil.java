/*
 * Holds the fixed quad tables that drawers upload as vertex and texture buffers. It also builds
 * texture coordinates for a quarter-turn rotation with optional mirroring. getRotation picks one
 * of four tables by Rotation, clones it, and flips u and/or v in place on the clone, so the stored
 * tables stay as they are.
 */
package com.alberio.wsrtcsdk.utils.gl.filter;

/**
 * Vertex and texture coordinate tables for a full-screen quad drawn as a triangle strip
 * (bottom-left, bottom-right, top-left, top-right).
 */
public class RotationUtil {

    public static final float[] CUBE = {
            -1.0f, -1.0f,
            1.0f, -1.0f,
            -1.0f, 1.0f,
            1.0f, 1.0f,
    };

    /**
     * Each of these is its own clone of CUBE, so changing the contents of one array leaves CUBE
     * and the other untouched.
     */
    public static final float[] VERTEX_COORDS = CUBE.clone();

    public static final float[] QUAD_VERTEX_COORDS = CUBE.clone();

    /** Texture coordinates of the unrotated image, top row first (image memory order). */
    public static final float[] TEXTURE_COORDS = {
            0.0f, 1.0f,
            1.0f, 1.0f,
            0.0f, 0.0f,
            1.0f, 0.0f,
    };

    /**
     * The rotated tables reassign the same four corner coordinates; e.g. at 90 the bottom-left
     * vertex samples (1,1), which is the bottom-right corner in TEXTURE_COORDS.
     */
    private static final float[] TEXTURE_ROTATED_90 = {
            1.0f, 1.0f,
            1.0f, 0.0f,
            0.0f, 1.0f,
            0.0f, 0.0f,
    };

    private static final float[] TEXTURE_ROTATED_180 = {
            1.0f, 0.0f,
            0.0f, 0.0f,
            1.0f, 1.0f,
            0.0f, 1.0f,
    };

    private static final float[] TEXTURE_ROTATED_270 = {
            0.0f, 0.0f,
            0.0f, 1.0f,
            1.0f, 0.0f,
            1.0f, 1.0f,
    };

    private RotationUtil() {
    }

    public static float[] getRotation(Rotation rotation, boolean flipHorizontal, boolean flipVertical) {
        float[] coords;
        switch (rotation) {
            case ROTATION_90:
                coords = TEXTURE_ROTATED_90.clone();
                break;
            case ROTATION_180:
                coords = TEXTURE_ROTATED_180.clone();
                break;
            case ROTATION_270:
                coords = TEXTURE_ROTATED_270.clone();
                break;
            default:
                coords = TEXTURE_COORDS.clone();
                break;
        }
        // Flips act on each (u, v) pair after rotation: e.g. flipHorizontal turns NORMAL's first
        // pair (0, 1) into (1, 1), and flipVertical turns it into (0, 0).
        for (int i = 0; i < coords.length; i += 2) {
            if (flipHorizontal) {
                coords[i] = 1.0f - coords[i];
            }
            if (flipVertical) {
                coords[i + 1] = 1.0f - coords[i + 1];
            }
        }
        return coords;
    }

    public static float[] getTextureCoords(Rotation rotation, boolean flipHorizontal, boolean flipVertical) {
        return getRotation(rotation, flipHorizontal, flipVertical);
    }
}
