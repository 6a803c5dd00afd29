// Stands in for the native WebRTC engine (org.webrtc): written from the calls of this project, no native code.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class RtpSender {
    private final PeerConnection owner;
    private final MediaStreamTrack track;
    /** The bitrate cap set on the encoding, null for none. */
    volatile Integer maxBitrateBps;

    RtpSender(PeerConnection owner, MediaStreamTrack track) {
        this.owner = owner;
        this.track = track;
    }

    /** One encoding once the local description is set, none before. */
    public RtpParameters getParameters() {
        List<RtpParameters.Encoding> encodings = new ArrayList<RtpParameters.Encoding>();
        if (owner.getLocalDescription() != null) {
            RtpParameters.Encoding encoding = new RtpParameters.Encoding();
            encoding.maxBitrateBps = maxBitrateBps;
            encodings.add(encoding);
        }
        return new RtpParameters(encodings);
    }

    public boolean setParameters(RtpParameters parameters) {
        if (parameters.encodings.isEmpty()) {
            return false;
        }
        maxBitrateBps = parameters.encodings.get(0).maxBitrateBps;
        return true;
    }

    public MediaStreamTrack track() {
        return track;
    }
}
