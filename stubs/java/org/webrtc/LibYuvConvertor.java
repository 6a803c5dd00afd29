// Stands in for the native WebRTC engine (org.webrtc): written from the calls of this project, no native code.
package org.webrtc;

import java.nio.ByteBuffer;

/** Plain Java image conversions (BT.601 limited range). */
public class LibYuvConvertor {
    public LibYuvConvertor() {
    }

    /** Bytes R,G,B,A per pixel, srcStride bytes a row, into I420 in dstI420. */
    public static void convertABGRToI420(ByteBuffer src, byte[] dstI420, int srcStride, int width, int height) {
        int ySize = width * height;
        int chromaWidth = (width + 1) / 2;
        int uOffset = ySize;
        int vOffset = ySize + chromaWidth * ((height + 1) / 2);
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int p = row * srcStride + col * 4;
                int r = src.get(p) & 0xff;
                int g = src.get(p + 1) & 0xff;
                int b = src.get(p + 2) & 0xff;
                dstI420[row * width + col] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if ((row & 1) == 0 && (col & 1) == 0) {
                    int c = (row / 2) * chromaWidth + col / 2;
                    dstI420[uOffset + c] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    dstI420[vOffset + c] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                }
            }
        }
    }

    /**
     * Rotates an I420 image of width x height (Y rows of srcStride bytes) clockwise by rotationDegrees;
     * the rotated Y rows are dstStride bytes.
     */
    public static void i420Rotate(byte[] src, byte[] dst, int width, int height, int srcStride, int dstStride, int rotationDegrees) {
        int chromaWidth = (width + 1) / 2;
        int chromaHeight = (height + 1) / 2;
        int srcY = srcStride * height;
        int srcChroma = (srcStride / 2) * chromaHeight;
        int dstRows = rotationDegrees == 90 || rotationDegrees == 270 ? width : height;
        int dstY = dstStride * dstRows;
        int dstChroma = (dstStride / 2) * ((dstRows + 1) / 2);
        rotatePlane(src, 0, srcStride, dst, 0, dstStride, width, height, rotationDegrees);
        rotatePlane(src, srcY, srcStride / 2, dst, dstY, dstStride / 2, chromaWidth, chromaHeight, rotationDegrees);
        rotatePlane(src, srcY + srcChroma, srcStride / 2, dst, dstY + dstChroma, dstStride / 2, chromaWidth, chromaHeight, rotationDegrees);
    }

    private static void rotatePlane(byte[] src, int srcOffset, int srcStride, byte[] dst, int dstOffset, int dstStride,
                                    int width, int height, int rotationDegrees) {
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int dx;
                int dy;
                switch (rotationDegrees) {
                    case 90:
                        dx = height - 1 - y;
                        dy = x;
                        break;
                    case 180:
                        dx = width - 1 - x;
                        dy = height - 1 - y;
                        break;
                    case 270:
                        dx = y;
                        dy = width - 1 - x;
                        break;
                    default:
                        dx = x;
                        dy = y;
                }
                int d = dstOffset + dy * dstStride + dx;
                if (d < dst.length) {
                    dst[d] = src[srcOffset + y * srcStride + x];
                }
            }
        }
    }
}
