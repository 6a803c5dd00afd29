/*
 * Names the four quarter turns and converts them to and from degrees, using the ordinal times 90.
 */
package com.alberio.wsrtcsdk.utils.gl.filter;

public enum Rotation {
    NORMAL, ROTATION_90, ROTATION_180, ROTATION_270;

    public int asInt() {
        return ordinal() * 90;
    }

    public static Rotation fromInt(int degrees) {
        // Normalises the angle into 0..359 first, so -90 gives ROTATION_270 and 450 gives
        // ROTATION_90; any angle that is not a multiple of 90 gives NORMAL.
        switch (((degrees % 360) + 360) % 360) {
            case 90:
                return ROTATION_90;
            case 180:
                return ROTATION_180;
            case 270:
                return ROTATION_270;
            default:
                return NORMAL;
        }
    }
}
