// Stands in for the native WebRTC engine (org.webrtc): written from the calls of this project, no native code.
package org.webrtc;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class GlUtil {
    public static FloatBuffer createFloatBuffer(float[] coords) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(coords.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(coords);
        buffer.position(0);
        return buffer;
    }

    /** No GL here, so no GL error can be pending. */
    public static void checkNoGLES2Error(String message) {
    }
}
