// Stands in for the native WebRTC engine (org.webrtc): written from the calls of this project, no native code.
package org.webrtc;

import org.webrtc.voiceengine.WebRtcAudioRecord;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A connection with no transport: it writes and mirrors SDP, reaches CONNECTED once both descriptions
 * are set, plays blank frames on the remote video track while CONNECTED and counts what passes for getStats.
 */
public class PeerConnection {
    public enum TcpCandidatePolicy { ENABLED, DISABLED }

    public enum BundlePolicy { BALANCED, MAXBUNDLE, MAXCOMPAT }

    public enum RtcpMuxPolicy { NEGOTIATE, REQUIRE }

    public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }

    public enum KeyType { RSA, ECDSA }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    /**
     * IceServer carries no fields in this stub, unlike the WebRTC class, which holds the server
     * URLs and credentials.
     */
    public static class IceServer {
    }

    public static class RTCConfiguration {
        final List<IceServer> iceServers;
        /**
         * Of these policies, this stub reads only tcpCandidatePolicy, which adds a TCP host
         * candidate to each media section. The native engine also applies the bundle, rtcp-mux,
         * gathering and key-type settings. Here the BUNDLE group is always written and keyType has
         * no effect.
         */
        public TcpCandidatePolicy tcpCandidatePolicy = TcpCandidatePolicy.ENABLED;
        public BundlePolicy bundlePolicy = BundlePolicy.BALANCED;
        public RtcpMuxPolicy rtcpMuxPolicy = RtcpMuxPolicy.REQUIRE;
        public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;
        public KeyType keyType = KeyType.ECDSA;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);
    }

    private static final long CHECKING_MS = 100;
    private static final Pattern FRAMESIZE = Pattern.compile("^a=framesize:\\d+ (\\d+)-(\\d+)$", Pattern.MULTILINE);
    private static final Pattern FRAMERATE = Pattern.compile("^a=framerate:(\\d+)", Pattern.MULTILINE);
    private static final Pattern AUDIO_BITRATE = Pattern.compile("maxaveragebitrate=(\\d+)");
    private static final Pattern SSRC = Pattern.compile("^a=ssrc:(\\d+) ", Pattern.MULTILINE);

    private final RTCConfiguration config;
    private final Observer observer;
    private final Random random = new SecureRandom();
    private final List<MediaStream> localStreams = new CopyOnWriteArrayList<MediaStream>();
    private final List<RtpSender> senders = new CopyOnWriteArrayList<RtpSender>();
    private final long audioSsrc;
    private final long videoSsrc;
    private volatile SessionDescription localDescription;
    private volatile SessionDescription remoteDescription;
    private volatile IceConnectionState iceState = IceConnectionState.NEW;
    private volatile boolean closed;
    private volatile MediaStream remoteStream;
    private volatile boolean bitrateProtection;

    // Stats: counters at CONNECTED, and at the previous getStats for the rates.
    private long connectedAtMs;
    private long[] sendBase;
    private long[] recvBase;
    private long lastStatsMs;
    private long[] lastSend = new long[5];
    private long[] lastRecv = new long[3];

    PeerConnection(RTCConfiguration config, Observer observer) {
        this.config = config;
        this.observer = observer;
        this.audioSsrc = 1 + (random.nextInt() & 0x7fffffffL);
        this.videoSsrc = 1 + (random.nextInt() & 0x7fffffffL);
    }

    /**
     * This stub always returns true, even when the same stream is added twice. The native call can
     * report a rejected stream with false.
     */
    public boolean addStream(MediaStream stream) {
        localStreams.add(stream);
        for (AudioTrack track : stream.audioTracks) {
            senders.add(new RtpSender(this, track));
        }
        for (VideoTrack track : stream.videoTracks) {
            senders.add(new RtpSender(this, track));
        }
        return true;
    }

    public void removeStream(MediaStream stream) {
        localStreams.remove(stream);
        for (RtpSender sender : senders) {
            if (stream.audioTracks.contains(sender.track()) || stream.videoTracks.contains(sender.track())) {
                senders.remove(sender);
            }
        }
    }

    public List<RtpSender> getSenders() {
        return new ArrayList<RtpSender>(senders);
    }

    public SessionDescription getLocalDescription() {
        return localDescription;
    }

    public SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    public void setBitrateProtection(boolean enabled) {
        bitrateProtection = enabled;
    }

    public void createOffer(final SdpObserver sdpObserver, final MediaConstraints constraints) {
        post(new Runnable() {
            @Override
            public void run() {
                boolean audio = localAudio() != null || "true".equals(constraints == null ? null : constraints.get("OfferToReceiveAudio"));
                boolean video = localVideo() != null || "true".equals(constraints == null ? null : constraints.get("OfferToReceiveVideo"));
                StringBuilder sdp = new StringBuilder(sessionHeader(audio, video));
                if (audio) {
                    sdp.append(audioSection("sendrecv", true));
                }
                if (video) {
                    sdp.append(videoSection("sendrecv", true));
                }
                sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp.toString()));
            }
        });
    }

    /** The answer mirrors the m-lines and codecs of the remote offer. */
    public void createAnswer(final SdpObserver sdpObserver, MediaConstraints constraints) {
        post(new Runnable() {
            @Override
            public void run() {
                SessionDescription offer = remoteDescription;
                if (offer == null || offer.type != SessionDescription.Type.OFFER) {
                    sdpObserver.onCreateFailure("CreateAnswer called without a remote offer.");
                    return;
                }
                List<List<String>> sections = sections(offer.description);
                boolean audio = false;
                boolean video = false;
                for (List<String> section : sections.subList(1, sections.size())) {
                    audio |= section.get(0).startsWith("m=audio");
                    video |= section.get(0).startsWith("m=video");
                }
                StringBuilder sdp = new StringBuilder(sessionHeader(audio, video));
                for (List<String> section : sections.subList(1, sections.size())) {
                    sdp.append(answerSection(section));
                }
                sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp.toString()));
            }
        });
    }

    public void setLocalDescription(final SdpObserver sdpObserver, final SessionDescription sdp) {
        post(new Runnable() {
            @Override
            public void run() {
                if (!hasMediaLine(sdp)) {
                    sdpObserver.onSetFailure("SetLocalDescription failed: no m= line in the description.");
                    return;
                }
                localDescription = sdp;
                // Any type other than OFFER gives STABLE here, so a PRANSWER also lands in STABLE,
                // where the native engine moves to HAVE_LOCAL_PRANSWER. The only check is that an
                // m= line is present, while the native engine parses and validates the whole
                // description.
                observer.onSignalingChange(sdp.type == SessionDescription.Type.OFFER
                        ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.STABLE);
                sdpObserver.onSetSuccess();
                startIceWhenReady();
            }
        });
    }

    public void setRemoteDescription(final SdpObserver sdpObserver, final SessionDescription sdp) {
        post(new Runnable() {
            @Override
            public void run() {
                if (!hasMediaLine(sdp)) {
                    sdpObserver.onSetFailure("SetRemoteDescription failed: no m= line in the description.");
                    return;
                }
                remoteDescription = sdp;
                observer.onSignalingChange(sdp.type == SessionDescription.Type.OFFER
                        ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.STABLE);
                // A remote stream is announced only for an offer whose video section sends, and
                // audio is added only alongside that video. The native engine also reports remote
                // streams from answers and from audio-only descriptions.
                if (sdp.type == SessionDescription.Type.OFFER && remoteStream == null && offersToSend(sdp.description, "m=video")) {
                    MediaStream stream = new MediaStream("remote");
                    stream.addTrack(new VideoTrack("remote_v0", null));
                    if (offersToSend(sdp.description, "m=audio")) {
                        stream.addTrack(new AudioTrack("remote_a0"));
                    }
                    remoteStream = stream;
                    observer.onAddStream(stream);
                }
                sdpObserver.onSetSuccess();
                startIceWhenReady();
            }
        });
    }

    /**
     * Calls the observer back on the signalling thread with the counters of what has passed through
     * this connection since it became CONNECTED.
     */
    public boolean getStats(final StatsObserver statsObserver, MediaStreamTrack track) {
        // The track argument is ignored, so every report is always built. The native engine limits
        // the reports to the given track.
        EngineThreads.signaling.execute(new Runnable() {
            @Override
            public void run() {
                statsObserver.onComplete(buildReports());
            }
        });
        return true;
    }

    public void release() {
        closed = true;
        stopRemoteFrames();
        EngineThreads.signaling.execute(new Runnable() {
            @Override
            public void run() {
                if (iceState != IceConnectionState.CLOSED) {
                    iceState = IceConnectionState.CLOSED;
                    observer.onIceConnectionChange(IceConnectionState.CLOSED);
                    observer.onSignalingChange(SignalingState.CLOSED);
                }
            }
        });
    }

    // ---------------------------------------------------------------- ICE

    private void post(final Runnable task) {
        EngineThreads.signaling.execute(new Runnable() {
            @Override
            public void run() {
                if (!closed) {
                    task.run();
                }
            }
        });
    }

    private void startIceWhenReady() {
        if (localDescription == null || remoteDescription == null || iceState != IceConnectionState.NEW) {
            return;
        }
        // No connectivity checks run here: CHECKING turns into CONNECTED after CHECKING_MS, and
        // COMPLETED, FAILED and DISCONNECTED are never reached. This stub never calls
        // onIceCandidate, onIceGatheringChange or onIceConnectionReceivingChange, which the native
        // engine reports while it gathers and checks. Candidates appear only inside the SDP.
        iceState = IceConnectionState.CHECKING;
        observer.onIceConnectionChange(IceConnectionState.CHECKING);
        EngineThreads.timer.schedule(new Runnable() {
            @Override
            public void run() {
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (iceState == IceConnectionState.CHECKING) {
                            onConnected();
                        }
                    }
                });
            }
        }, CHECKING_MS, TimeUnit.MILLISECONDS);
    }

    private void onConnected() {
        synchronized (this) {
            connectedAtMs = System.currentTimeMillis();
            sendBase = sendCounters();
            recvBase = recvCounters();
            lastStatsMs = connectedAtMs;
            lastSend = new long[sendBase.length];
            lastRecv = new long[recvBase.length];
        }
        iceState = IceConnectionState.CONNECTED;
        observer.onIceConnectionChange(IceConnectionState.CONNECTED);
        MediaStream stream = remoteStream;
        // Instead of decoding received media, this stub plays blank frames sized from the remote
        // a=framesize line, or 640x480 without one, at the a=framerate value or 15.
        if (stream != null && !stream.videoTracks.isEmpty()) {
            String remote = remoteDescription.description;
            int width = 640;
            int height = 480;
            Matcher size = FRAMESIZE.matcher(remote);
            if (size.find()) {
                width = Integer.parseInt(size.group(1));
                height = Integer.parseInt(size.group(2));
            }
            Matcher rate = FRAMERATE.matcher(remote);
            stream.videoTracks.get(0).startRemoteFrames(width, height, rate.find() ? Integer.parseInt(rate.group(1)) : 15);
        }
    }

    private void stopRemoteFrames() {
        MediaStream stream = remoteStream;
        if (stream != null) {
            for (VideoTrack track : stream.videoTracks) {
                track.stopRemoteFrames();
            }
        }
    }

    // ---------------------------------------------------------------- SDP

    private AudioTrack localAudio() {
        for (MediaStream stream : localStreams) {
            if (!stream.audioTracks.isEmpty()) {
                return stream.audioTracks.get(0);
            }
        }
        return null;
    }

    private VideoTrack localVideo() {
        for (MediaStream stream : localStreams) {
            if (!stream.videoTracks.isEmpty()) {
                return stream.videoTracks.get(0);
            }
        }
        return null;
    }

    private static boolean hasMediaLine(SessionDescription sdp) {
        return sdp != null && sdp.description != null && sdp.description.contains("m=");
    }

    /** Lines split into the session part and one list per m= section. */
    private static List<List<String>> sections(String sdp) {
        List<List<String>> sections = new ArrayList<List<String>>();
        sections.add(new ArrayList<String>());
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("m=")) {
                sections.add(new ArrayList<String>());
            }
            if (!line.isEmpty()) {
                sections.get(sections.size() - 1).add(line);
            }
        }
        return sections;
    }

    private static List<String> section(String sdp, String mediaPrefix) {
        for (List<String> section : sections(sdp)) {
            if (!section.isEmpty() && section.get(0).startsWith(mediaPrefix)) {
                return section;
            }
        }
        return null;
    }

    private static String direction(List<String> section) {
        for (String line : section) {
            if (line.equals("a=sendrecv") || line.equals("a=sendonly") || line.equals("a=recvonly") || line.equals("a=inactive")) {
                return line.substring(2);
            }
        }
        return "sendrecv";
    }

    /** True when the description has the section and its sender sends media on it. */
    private static boolean offersToSend(String sdp, String mediaPrefix) {
        List<String> section = section(sdp, mediaPrefix);
        if (section == null) {
            return false;
        }
        String direction = direction(section);
        return direction.equals("sendrecv") || direction.equals("sendonly");
    }

    /** The codec of the first payload type of the section's m= line. */
    private static String codecName(String sdp, String mediaPrefix) {
        List<String> section = sdp == null ? null : section(sdp, mediaPrefix);
        if (section == null) {
            return null;
        }
        String[] mLine = section.get(0).split(" ");
        if (mLine.length < 4) {
            return null;
        }
        for (String line : section) {
            if (line.startsWith("a=rtpmap:" + mLine[3] + " ")) {
                return line.substring(line.indexOf(' ') + 1).split("/")[0];
            }
        }
        return null;
    }

    private String sessionHeader(boolean audio, boolean video) {
        StringBuilder b = new StringBuilder();
        b.append("v=0\r\n");
        b.append("o=- ").append(random.nextLong() & Long.MAX_VALUE).append(" 2 IN IP4 127.0.0.1\r\n");
        b.append("s=-\r\n");
        b.append("t=0 0\r\n");
        b.append("a=group:BUNDLE").append(audio ? " audio" : "").append(video ? " video" : "").append("\r\n");
        b.append("a=msid-semantic: WMS").append(localStreams.isEmpty() ? "" : " ARDAMS").append("\r\n");
        return b.toString();
    }

    private String transportLines(boolean offer) {
        StringBuilder b = new StringBuilder();
        b.append("c=IN IP4 0.0.0.0\r\n");
        b.append("a=rtcp:9 IN IP4 0.0.0.0\r\n");
        // Candidates are fixed loopback lines with a random UDP port from 30000 to 59999. The
        // fingerprint below is 32 random bytes tied to no certificate, whereas the native engine
        // gathers real host addresses and hashes its DTLS certificate.
        int port = 30000 + random.nextInt(30000);
        b.append("a=candidate:1 1 udp 2122260223 127.0.0.1 ").append(port).append(" typ host generation 0\r\n");
        if (config.tcpCandidatePolicy == TcpCandidatePolicy.ENABLED) {
            b.append("a=candidate:2 1 tcp 1518280447 127.0.0.1 9 typ host tcptype active generation 0\r\n");
        }
        b.append("a=ice-ufrag:").append(token(4)).append("\r\n");
        b.append("a=ice-pwd:").append(token(24)).append("\r\n");
        StringBuilder fingerprint = new StringBuilder();
        for (int i = 0; i < 32; i++) {
            fingerprint.append(i == 0 ? "" : ":").append(String.format("%02X", random.nextInt(256)));
        }
        b.append("a=fingerprint:sha-256 ").append(fingerprint).append("\r\n");
        b.append("a=setup:").append(offer ? "actpass" : "active").append("\r\n");
        return b.toString();
    }

    private String token(int length) {
        String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789+/";
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < length; i++) {
            b.append(chars.charAt(random.nextInt(chars.length())));
        }
        return b.toString();
    }

    private String audioSection(String direction, boolean offer) {
        StringBuilder b = new StringBuilder();
        b.append("m=audio 9 UDP/TLS/RTP/SAVPF 111 103 9 0 8\r\n");
        b.append(transportLines(offer));
        b.append("a=mid:audio\r\n");
        b.append("a=").append(direction).append("\r\n");
        b.append("a=rtcp-mux\r\n");
        b.append("a=rtpmap:111 opus/48000/2\r\n");
        b.append("a=fmtp:111 minptime=10;useinbandfec=1\r\n");
        b.append("a=rtpmap:103 ISAC/16000\r\n");
        b.append("a=rtpmap:9 G722/8000\r\n");
        b.append("a=rtpmap:0 PCMU/8000\r\n");
        b.append("a=rtpmap:8 PCMA/8000\r\n");
        if (localAudio() != null) {
            b.append(ssrcLines(audioSsrc, localAudio()));
        }
        return b.toString();
    }

    private String videoSection(String direction, boolean offer) {
        StringBuilder b = new StringBuilder();
        b.append("m=video 9 UDP/TLS/RTP/SAVPF 96 98 100\r\n");
        b.append(transportLines(offer));
        b.append("a=mid:video\r\n");
        b.append("a=").append(direction).append("\r\n");
        b.append("a=rtcp-mux\r\n");
        b.append("a=rtpmap:96 VP8/90000\r\n");
        b.append("a=rtcp-fb:96 nack\r\n");
        b.append("a=rtpmap:98 VP9/90000\r\n");
        b.append("a=rtcp-fb:98 nack\r\n");
        b.append("a=rtpmap:100 H264/90000\r\n");
        b.append("a=rtcp-fb:100 nack\r\n");
        b.append("a=fmtp:100 level-asymmetry-allowed=1;packetization-mode=1;profile-level-id=42e01f\r\n");
        b.append(videoFormatLines("100"));
        if (localVideo() != null) {
            b.append(ssrcLines(videoSsrc, localVideo()));
        }
        return b.toString();
    }

    /** The size and rate the local video source gives, when it has one. */
    private String videoFormatLines(String payloadType) {
        VideoTrack track = localVideo();
        if (track == null || track.source == null || track.source.frameWidth() <= 0) {
            return "";
        }
        String lines = "a=framesize:" + payloadType + " " + track.source.frameWidth() + "-" + track.source.frameHeight() + "\r\n";
        if (track.source.frameRate() > 0) {
            lines += "a=framerate:" + track.source.frameRate() + "\r\n";
        }
        return lines;
    }

    private static String ssrcLines(long ssrc, MediaStreamTrack track) {
        return "a=ssrc:" + ssrc + " cname:standin\r\n"
                + "a=ssrc:" + ssrc + " msid:ARDAMS " + track + "\r\n";
    }

    private String answerSection(List<String> offered) {
        String mLine = offered.get(0);
        boolean isAudio = mLine.startsWith("m=audio");
        boolean isVideo = mLine.startsWith("m=video");
        boolean haveTrack = (isAudio && localAudio() != null) || (isVideo && localVideo() != null);
        String offeredDirection = direction(offered);
        String direction;
        if (offeredDirection.equals("sendrecv")) {
            direction = haveTrack ? "sendrecv" : "recvonly";
        } else if (offeredDirection.equals("sendonly")) {
            direction = "recvonly";
        } else if (offeredDirection.equals("recvonly")) {
            direction = haveTrack ? "sendonly" : "inactive";
        } else {
            direction = "inactive";
        }
        String[] parts = mLine.split(" ");
        if (parts.length > 1) {
            parts[1] = "9";
        }
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            b.append(i == 0 ? "" : " ").append(parts[i]);
        }
        b.append("\r\n");
        b.append(transportLines(false));
        for (String line : offered) {
            if (line.startsWith("a=mid:")) {
                b.append(line).append("\r\n");
            }
        }
        b.append("a=").append(direction).append("\r\n");
        b.append("a=rtcp-mux\r\n");
        for (String line : offered) {
            if (line.startsWith("a=rtpmap:") || line.startsWith("a=fmtp:") || line.startsWith("a=rtcp-fb:")) {
                b.append(line).append("\r\n");
            }
        }
        if (haveTrack && direction.startsWith("send")) {
            if (isVideo) {
                b.append(videoFormatLines(parts.length > 3 ? parts[3] : "0"));
            }
            b.append(ssrcLines(isAudio ? audioSsrc : videoSsrc, isAudio ? localAudio() : localVideo()));
        }
        return b.toString();
    }

    // ---------------------------------------------------------------- stats

    /** Video frames, bytes, packets and encode time of the local track, and the recorded audio bytes. */
    private long[] sendCounters() {
        VideoTrack video = localVideo();
        WebRtcAudioRecord record = WebRtcAudioRecord.getDefault();
        long audioBytes = localAudio() != null && record != null ? record.recordedBytes() : 0;
        if (video == null) {
            return new long[]{0, 0, 0, 0, audioBytes};
        }
        synchronized (video) {
            return new long[]{video.frames, video.bytes, video.packets,
                    video.source != null ? video.source.encodeNanos : 0, audioBytes};
        }
    }

    /** Frames, bytes and render time of the remote video track. */
    private long[] recvCounters() {
        MediaStream stream = remoteStream;
        if (stream == null || stream.videoTracks.isEmpty()) {
            return new long[3];
        }
        VideoTrack video = stream.videoTracks.get(0);
        synchronized (video) {
            return new long[]{video.frames, video.bytes, video.renderNanos};
        }
    }

    private static long[] minus(long[] now, long[] base) {
        long[] result = new long[now.length];
        for (int i = 0; i < now.length; i++) {
            result[i] = base == null ? 0 : now[i] - base[i];
        }
        return result;
    }

    /**
     * These stats are computed from frame and byte counters rather than measured RTP traffic, and
     * packetsLost is always 0. Packet counts are bytes divided by 1200, rounded up: 2500 bytes
     * give 3 packets. Remote audio bytes come from the offered maxaveragebitrate, or 32000, times
     * the connected time: 2000 ms at 32000 bit/s gives 8000 bytes and 100 packets.
     */
    private synchronized StatsReport[] buildReports() {
        boolean connected = iceState == IceConnectionState.CONNECTED;
        long now = System.currentTimeMillis();
        long[] send = connected ? minus(sendCounters(), sendBase) : lastSend;
        long[] recv = connected ? minus(recvCounters(), recvBase) : lastRecv;
        long intervalMs = Math.max(1, now - lastStatsMs);
        long sendFrames = send[0] - lastSend[0];
        long recvFrames = recv[0] - lastRecv[0];
        long videoBps = (send[1] - lastSend[1]) * 8000 / intervalMs;
        long audioBps = (send[4] - lastSend[4]) * 8000 / intervalMs;
        String local = localDescription == null ? null : localDescription.description;
        String remote = remoteDescription == null ? null : remoteDescription.description;
        String negotiated = remote != null ? remote : local;

        List<StatsReport> reports = new ArrayList<StatsReport>();
        VideoTrack video = localVideo();
        if (video != null && local != null && section(local, "m=video") != null) {
            reports.add(new StatsReport("ssrc_" + videoSsrc + "_send", "ssrc", new StatsReport.Value[]{
                    value("mediaType", "video"),
                    value("googCodecName", codecName(negotiated, "m=video")),
                    value("googFrameWidthSent", String.valueOf(video.lastWidth)),
                    value("googFrameHeightSent", String.valueOf(video.lastHeight)),
                    value("googFrameRateSent", String.valueOf(sendFrames * 1000 / intervalMs)),
                    value("googAvgEncodeMs", String.valueOf(sendFrames == 0 ? 0 : (send[3] - lastSend[3]) / sendFrames / 1000000)),
                    value("framesEncoded", String.valueOf(send[0])),
                    value("bytesSent", String.valueOf(send[1])),
                    value("packetsSent", String.valueOf(send[2])),
                    value("packetsLost", "0")}));
        }
        if (localAudio() != null && local != null && section(local, "m=audio") != null) {
            reports.add(new StatsReport("ssrc_" + audioSsrc + "_send", "ssrc", new StatsReport.Value[]{
                    value("mediaType", "audio"),
                    value("googCodecName", codecName(negotiated, "m=audio")),
                    value("bytesSent", String.valueOf(send[4])),
                    value("packetsSent", String.valueOf((send[4] + 1199) / 1200)),
                    value("packetsLost", "0")}));
        }
        MediaStream stream = remoteStream;
        if (stream != null && !stream.videoTracks.isEmpty()) {
            VideoTrack track = stream.videoTracks.get(0);
            String fps = String.valueOf(recvFrames * 1000 / intervalMs);
            reports.add(new StatsReport("ssrc_" + remoteSsrc(remote, "m=video") + "_recv", "ssrc", new StatsReport.Value[]{
                    value("mediaType", "video"),
                    value("googCodecName", codecName(negotiated, "m=video")),
                    value("googFrameWidthReceived", String.valueOf(track.lastWidth)),
                    value("googFrameHeightReceived", String.valueOf(track.lastHeight)),
                    value("googFrameRateReceived", fps),
                    value("googFrameRateDecoded", fps),
                    value("googDecodeMs", String.valueOf(recvFrames == 0 ? 0 : (recv[2] - lastRecv[2]) / recvFrames / 1000000)),
                    value("bytesReceived", String.valueOf(recv[1])),
                    value("packetsReceived", String.valueOf((recv[1] + 1199) / 1200)),
                    value("packetsLost", "0")}));
        }
        if (stream != null && !stream.audioTracks.isEmpty()) {
            // No audio is played here: the bytes are those the offered Opus rate carries over the connected time.
            long connectedMs = connected ? now - connectedAtMs : 0;
            Matcher rate = AUDIO_BITRATE.matcher(remote);
            long bitrate = rate.find() ? Long.parseLong(rate.group(1)) : 32000;
            reports.add(new StatsReport("ssrc_" + remoteSsrc(remote, "m=audio") + "_recv", "ssrc", new StatsReport.Value[]{
                    value("mediaType", "audio"),
                    value("googCodecName", codecName(negotiated, "m=audio")),
                    value("bytesReceived", String.valueOf(connectedMs * bitrate / 8000)),
                    value("packetsReceived", String.valueOf(connectedMs / 20)),
                    value("packetsLost", "0"),
                    value("googCurrentDelayMs", "0")}));
        }
        Integer cap = null;
        for (RtpSender sender : senders) {
            if (sender.track() instanceof VideoTrack && sender.maxBitrateBps != null) {
                cap = sender.maxBitrateBps;
            }
        }
        reports.add(new StatsReport("bweforvideo", "VideoBwe", new StatsReport.Value[]{
                value("googActualEncBitrate", String.valueOf(videoBps)),
                value("googTransmitBitrate", String.valueOf(videoBps + audioBps)),
                value("googRetransmitBitrate", "0"),
                value("googTargetEncBitrate", String.valueOf(cap != null ? cap : videoBps))}));
        reports.add(new StatsReport("Conn-audio-1-0", "googCandidatePair", new StatsReport.Value[]{
                value("googActiveConnection", String.valueOf(connected)),
                value("googTransportType", transport(remote))}));

        lastStatsMs = now;
        lastSend = send;
        lastRecv = recv;
        return reports.toArray(new StatsReport[0]);
    }

    private static StatsReport.Value value(String name, String value) {
        return new StatsReport.Value(name, value);
    }

    private long remoteSsrc(String remote, String mediaPrefix) {
        List<String> section = remote == null ? null : section(remote, mediaPrefix);
        if (section != null) {
            for (String line : section) {
                Matcher m = SSRC.matcher(line);
                if (m.find()) {
                    return Long.parseLong(m.group(1));
                }
            }
        }
        return mediaPrefix.equals("m=audio") ? audioSsrc + 1 : videoSsrc + 1;
    }

    /** tcp when the remote side gives only tcp candidates, else udp. */
    private static String transport(String remote) {
        if (remote == null) {
            return "udp";
        }
        boolean udp = remote.matches("(?s).*a=candidate:\\S+ \\d+ udp .*");
        boolean tcp = remote.matches("(?s).*a=candidate:\\S+ \\d+ tcp .*");
        return tcp && !udp ? "tcp" : "udp";
    }
}
