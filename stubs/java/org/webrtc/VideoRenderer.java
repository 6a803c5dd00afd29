// Stands in for the native WebRTC engine (org.webrtc): written from the calls of this project, no native code.
package org.webrtc;

import java.nio.ByteBuffer;

public class VideoRenderer {
    public interface Callbacks {
        void renderFrame(I420Frame frame);
    }

    public static class I420Frame {
        public final int width;
        public final int height;
        public final boolean yuvFrame;
        public final ByteBuffer[] yuvPlanes;
        public final int rotationDegree;
        public final float[] samplingMatrix;
        public final int textureId;

        /** A frame held in three I420 planes. */
        I420Frame(int width, int height, int rotationDegree, ByteBuffer[] yuvPlanes) {
            this.width = width;
            this.height = height;
            this.yuvFrame = true;
            this.yuvPlanes = yuvPlanes;
            this.rotationDegree = rotationDegree;
            this.samplingMatrix = null;
            this.textureId = 0;
        }

        /** A frame held in a texture. */
        I420Frame(int width, int height, int rotationDegree, int textureId, float[] samplingMatrix) {
            this.width = width;
            this.height = height;
            this.yuvFrame = false;
            this.yuvPlanes = null;
            this.rotationDegree = rotationDegree;
            this.samplingMatrix = samplingMatrix;
            this.textureId = textureId;
        }

        /** A black I420 frame: Y 0, U and V 128. */
        static I420Frame blank(int width, int height) {
            int chroma = ((width + 1) / 2) * ((height + 1) / 2);
            ByteBuffer y = ByteBuffer.allocateDirect(width * height);
            ByteBuffer u = ByteBuffer.allocateDirect(chroma);
            ByteBuffer v = ByteBuffer.allocateDirect(chroma);
            for (int i = 0; i < chroma; i++) {
                u.put((byte) 128);
                v.put((byte) 128);
            }
            u.rewind();
            v.rewind();
            return new I420Frame(width, height, 0, new ByteBuffer[]{y, u, v});
        }

        int byteSize() {
            return width * height * 3 / 2;
        }
    }

    final Callbacks callbacks;

    public VideoRenderer(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    public static void renderFrameDone(I420Frame frame) {
        // Frames of the stand-in hold no native memory, so there is nothing to give back.
    }
}
