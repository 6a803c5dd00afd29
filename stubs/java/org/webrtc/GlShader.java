// Stands in for the native WebRTC engine (org.webrtc): written from the calls of this project, no native code.
package org.webrtc;

import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.Map;

/** No GL here: a shader keeps its sources, hands out locations and remembers the attribute arrays. */
public class GlShader {
    final String vertexSource;
    final String fragmentSource;
    private final Map<String, Integer> locations = new HashMap<String, Integer>();
    final Map<String, FloatBuffer> attributes = new HashMap<String, FloatBuffer>();
    boolean inUse;
    boolean released;

    public GlShader(String vertexSource, String fragmentSource) {
        this.vertexSource = vertexSource;
        this.fragmentSource = fragmentSource;
    }

    public void useProgram() {
        inUse = true;
    }

    /**
     * Counts up from 0 here; WebRTC asks GL and throws on -1.
     */
    public synchronized int getUniformLocation(String label) {
        Integer location = locations.get(label);
        if (location == null) {
            location = locations.size();
            locations.put(label, location);
        }
        return location;
    }

    public void setVertexAttribArray(String label, int dimension, FloatBuffer buffer) {
        attributes.put(label, buffer);
    }

    public void release() {
        inUse = false;
        released = true;
    }
}
