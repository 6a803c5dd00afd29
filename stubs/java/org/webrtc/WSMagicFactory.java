// Stands in for the native WebRTC engine (org.webrtc): written from the calls of this project, no native code.
package org.webrtc;

public class WSMagicFactory {
    static volatile int minBitrateKbps;
    static volatile int maxBitrateKbps;

    public static void setMinMaxBitrate(int minKbps, int maxKbps) {
        minBitrateKbps = minKbps;
        maxBitrateKbps = maxKbps;
    }
}
