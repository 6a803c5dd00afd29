/*
 * Turns periodic WebRTC StatsReport arrays into Android Bundles of per-interval push (send) or
 * pull (receive) metrics, and rolls the same metrics up into PushReport or PullReport samples that
 * go out through ReportUtils.send. Each instance handles one direction, fixed at construction, and
 * buildBundle routes every poll to the matching builder. The builder picks out ssrc,
 * bandwidth-estimate and candidate-pair reports, computes deltas against counters kept in fields,
 * and then passes the results to an accumulator. The accumulator sums values across calls and,
 * after 60 calls or on a call flagged last, averages them and sends a report. Every call
 * overwrites the stored counters, so polls must arrive in time order for the deltas to hold.
 * setUrl supplies the prefix attached to each sent report.
 */
package com.alberio.wsrtcsdk.client;

import android.os.Bundle;
import android.text.TextUtils;

import com.alberio.wsrtcsdk.utils.ALog;
import com.alberio.wsrtcsdk.utils.VersionFlags;
import com.alberio.wsrtcsdk.utils.eventlog.PullReport;
import com.alberio.wsrtcsdk.utils.eventlog.PushReport;
import com.alberio.wsrtcsdk.utils.eventlog.ReportUtils;

import java.util.HashMap;
import java.util.Map;

import org.webrtc.StatsReport;

/**
 * Keeps the per-stream state carried between stats polls: cumulative counters from the previous
 * poll, the open reporting window, and the tags copied into each report.
 */
public class StatsHelper {

    private String userInfo;
    private ClientConfig config;
    private boolean sending;
    private String transportTag;
    /**
     * Cumulative counters from the previous send-side ssrc report. Each call subtracts them from
     * the new readings to get per-interval deltas and then overwrites them, so they also give the
     * window end for reportPushSample.
     */
    private long lastSentLostVideo;
    private long lastSentPacketsVideo;
    private long lastSentBytesAudio;
    private long lastSentLostAudio;
    private long lastSentPacketsAudio;
    /**
     * Wall-clock milliseconds of the previous audio send reading, used as the start of the
     * interval that the audio send bitrate divides by.
     */
    private long lastSendTimeAudio;
    /**
     * Receive-side counterparts of the lastSent counters, read and overwritten by buildRecvBundle.
     * Video and audio each keep their own byte count and timestamp.
     */
    private long lastRecvLostVideo;
    private long lastRecvBytesVideo;
    private long lastRecvPacketsVideo;
    private long lastRecvTimeVideo;
    private long lastRecvLostAudio;
    private long lastRecvBytesAudio;
    private long lastRecvPacketsAudio;
    private long lastRecvTimeAudio;
    /**
     * framesEncoded from the previous video send report, so each call can count only the frames
     * encoded since then.
     */
    private int lastFramesEncoded;
    /**
     * Set to "av", "video" or "audio" by the builder on every call, then copied into the report as
     * micType.
     */
    private String mediaType;

    /**
     * Non-last calls summed into the open window; between calls it stays in 0..59. Both
     * accumulators share it, which works because an instance only ever uses one direction.
     */
    private int sampleCount;
    /**
     * Stays null until setUrl accepts a URL. It is copied into each report's micUrl.
     */
    private String urlPrefix;
    /**
     * The open window's sums. A sample is created when sampleCount is 0 and set to null after it
     * is sent.
     */
    private PushReport pushSample;
    private PullReport pullSample;
    /**
     * Lost-packet counts at the start of the open window. They are subtracted from the counts at
     * send time to get the losses within the window.
     */
    private long videoLostBase;
    private long audioLostBase;

    /**
     * isPush fixes the direction for the life of the instance. config is required because every
     * call reads it; userInfo is not checked and goes into each Bundle as given. The transport tag
     * starts as UDP and can only switch to TCP later.
     */
    public StatsHelper(boolean isPush, String userInfo, ClientConfig config) {
        if (config == null) throw new IllegalArgumentException("parameters can't be null.");
        this.transportTag = VersionFlags.isScRtcBuild ? "sc_udp" : "rtc_udp";
        this.sending = isPush;
        this.config = config;
        this.userInfo = userInfo;
    }

    /**
     * Flattens a report's name/value pairs into a map; if a name repeats, the last value wins.
     */
    private Map<String, String> toMap(StatsReport statsReport){
        Map<String, String> map = new HashMap<>();
        for (StatsReport.Value value : statsReport.values) {
            map.put(value.name, value.value);
        }
        return map;
    }

    // Averages the accumulated push sample, computes loss ratios clamped to [0, 1] and sends it.
    private void reportPushSample() {
        pushSample.micUrl = urlPrefix;
        pushSample.transInfo = transportTag;
        // Divides each sum by the number of calls in the window. sampleCount is at least 1 here
        // because both callers report only on a nonzero remainder or right after the 60th
        // increment.
        pushSample.avgEncFps = pushSample.avgEncFps / (double)sampleCount;
        pushSample.avgTransFps = pushSample.avgTransFps / (double)sampleCount;
        pushSample.avgVbr = pushSample.avgVbr / (double)sampleCount;
        pushSample.avgAbr = pushSample.avgAbr / (double)sampleCount;
        pushSample.avgRvbr = pushSample.avgRvbr / (double)sampleCount;
        // ttlVsp held the packet count at the start of the window; this turns it into the packets
        // sent during the window. For example, 1000 at the start and 4000 now gives 3000.
        pushSample.ttlVsp = lastSentPacketsVideo - pushSample.ttlVsp;
        pushSample.ttlAsp = lastSentPacketsAudio- pushSample.ttlAsp;
        // Computed before the zero check. Double division by zero yields NaN or infinity without
        // throwing, and the next lines replace that case with 0. For example, lost rising from 10
        // to 40 over 3000 packets gives 0.01.
        double tmpVlr = (double)(lastSentLostVideo - videoLostBase) / (double)pushSample.ttlVsp;
        double tmpAlr = (double)(lastSentLostAudio- audioLostBase) / (double)pushSample.ttlAsp;
        pushSample.avgVlr = pushSample.ttlVsp == 0 ? 0 : tmpVlr > 1 ? 1 : tmpVlr;
        pushSample.avgAlr = pushSample.ttlAsp == 0 ? 0 : tmpAlr > 1 ? 1 : tmpAlr;
        pushSample.micType = mediaType;
        ReportUtils.send(pushSample);
        // Clearing the sample and the count makes the next accumulate call open a fresh window
        // with new bases.
        this.pushSample = null;
        sampleCount = 0;
    }

    // Sums pull values per call; a report is sent every 60 samples or when the last call arrives.
    private void accumulatePullSample(boolean isLast, String avgDecFps, String avgTransFps, String avgVbr, String avgAbr) {
        // The first call of a window records where the packet and loss counters stand, so
        // reportPullSample can take end minus start. buildRecvBundle has already stored this
        // call's readings, so the base includes them.
        if (sampleCount == 0) {
            this.pullSample = new PullReport();
            this.pullSample.ttlVsp = lastRecvPacketsVideo;
            this.pullSample.ttlAsp = lastRecvPacketsAudio;
            videoLostBase = lastRecvLostVideo;
            audioLostBase = lastRecvLostAudio;
        }
        // A last call adds none of its values; it only flushes a partial window. With sampleCount
        // 0 (nothing summed yet, or a report just sent at 60) no report goes out, although the
        // block above still created a new empty sample.
        if (isLast) {
            if (sampleCount % 60 != 0) reportPullSample();
            return;
        } else {
            sampleCount++;
        }

        // avgVbr and avgAbr receive the received video and audio bitrates in kbit/s from
        // buildRecvBundle. A value the call lacks (null: no video or no audio stream) adds 0, so
        // the others are still summed.
        try {
            pullSample.avgDecFps += avgDecFps == null ? 0 : Integer.parseInt(avgDecFps);
            pullSample.avgTransFps += avgTransFps == null ? 0 : Integer.parseInt(avgTransFps);
            pullSample.avgVbr += avgVbr == null ? 0 : Long.parseLong(avgVbr);
            pullSample.avgAbr += avgAbr == null ? 0 : Long.parseLong(avgAbr);
        } catch (NumberFormatException e) {
        }

        // For example, the 60th non-last call sends the average of 60 readings and resets the
        // count, so the 61st call opens a new window.
        if (sampleCount % 60 == 0) {
            reportPullSample();
        }
    }


    // Sums push values per call; a report is sent every 60 samples or when the last call arrives.
    private void accumulatePushSample(boolean isLast, String avgTransFps, String avgVbr, String avgRvbr, String tarEncBr, long sendAbr, int encFps) {
        // Same window start as the pull side, taken from the send counters that buildSendBundle
        // has just updated.
        if (sampleCount == 0) {
            this.pushSample = new PushReport();
            this.pushSample.ttlVsp = lastSentPacketsVideo;
            this.pushSample.ttlAsp = lastSentPacketsAudio;
            videoLostBase = lastSentLostVideo;
            audioLostBase = lastSentLostAudio;
        }
        // Same flush rule as the pull side: a partial window is sent, and an empty one is not.
        if (isLast) {
            if (sampleCount % 60 != 0) reportPushSample();
            return;
        } else {
            sampleCount++;
        }

        // encFps and sendAbr arrive as numbers and are added outside the try, so a parse failure
        // below never drops them.
        pushSample.avgEncFps += encFps;
        pushSample.avgAbr += sendAbr;
        // These parse in order; avgTransFps is null with no video stream and then adds 0. A failure
        // skips the remaining fields for this call, yet sampleCount was already incremented, so the
        // call still counts in the averaging divisor.
        try {
            pushSample.avgTransFps += avgTransFps == null ? 0 : Integer.parseInt(avgTransFps);
            // avgVbr and avgRvbr receive the transmit and retransmit bitrates in kbit/s. If the
            // poll had no bweforvideo report they are null, Long.parseLong throws
            // NumberFormatException for null, and the catch skips them.
            pushSample.avgVbr += Long.parseLong(avgVbr);
            pushSample.avgRvbr += Long.parseLong(avgRvbr);
            // tarEncBr is overwritten, not summed, so the report carries the latest target and not
            // an average.
            pushSample.tarEncBr = Long.parseLong(tarEncBr);
        } catch (NumberFormatException e) {
        }

        if (sampleCount % 60 == 0) {
            reportPushSample();
        }
    }

    /**
     * Reads one poll for the push direction: send-side ssrc reports for video and audio, the
     * bweforvideo report for bitrates, and candidate pairs for the transport. A stat the poll
     * lacks stays null in the Bundle, except that the bwe bitrates become "0" when their report is
     * present but the value is missing or too short.
     */
    private Bundle buildSendBundle(StatsReport[] reports, boolean isLast) {
        Map<String, String> map;
        StringBuilder bweLog = new StringBuilder();
        StringBuilder candidateLog = new StringBuilder();
        StringBuilder sendLog = new StringBuilder();

        String avgTransFps = null;
        String width = null;
        String height = null;
        String avgEncBr = null;
        String avgTransBr = null;
        String avgRtransBr = null;
        String avgVideoEncodeTime = null;
        String avgSendBr = null;
        String tarEncBr = null;
        String videoLossRate = null;
        String videoLossTotal = null;
        String videoPacketSent = null;
        String audioLossRate = null;
        String audioLossTotal = null;
        String audioPacketSent = null;
        String candidetType = null;
        String videoCodec = null;
        String audioCodec = null;
        
        // These stay 0 when the poll has no matching video or audio report, and are passed to
        // accumulatePushSample that way.
        int frameSent = 0;
        int videoEncodeFrame = 0;
        long recvAudioBr = 0;
        for (StatsReport report : reports) {
            // Matches only outgoing stream reports: the type must be ssrc and the id must contain
            // both "ssrc" and "send".
            if (report.type.equals("ssrc") && report.id.contains("ssrc") && report.id.contains("send")) {
                map = toMap(report);

                String mediaType = map.get("mediaType");

                if (mediaType != null && mediaType.equals("video")) {

                    avgTransFps = map.get("googFrameRateSent");

                    width = map.get("googFrameWidthSent");

                    height = map.get("googFrameHeightSent");

                    avgVideoEncodeTime = map.get("googAvgEncodeMs");

                    videoCodec = map.get("googCodecName");

                    // Starting from the previous counters makes a missing or unparsable value give
                    // a zero delta instead of failing. If packetsSent parses but packetsLost does
                    // not, only the lost count keeps its old value.
                    long packetSent = lastSentPacketsVideo, packetLost = lastSentLostVideo;
                    try {
                        packetSent = Long.valueOf(map.get("packetsSent"));
                        packetLost = Long.valueOf(map.get("packetsLost"));
                    } catch (Exception e) {

                    }
                    // deltaTtl counts packets sent plus lost since the last call. For example,
                    // lost going from 10 to 15 and sent from 1000 to 1095 gives 5 / 100 = 0.05,
                    // formatted with two decimals.
                    long deltaLost = packetLost - lastSentLostVideo;
                    long deltaTtl = packetLost - lastSentLostVideo + packetSent - lastSentPacketsVideo;

                    double lossRate = 0;
                    // A zero total, for example when no packets moved since the last poll, yields
                    // a 0 rate instead of a division.
                    if (deltaTtl == 0) lossRate = 0;
                    else {
                        lossRate = (double) deltaLost / (double) deltaTtl;
                    }

                    // These become the baseline for the next call's deltas and the window totals
                    // in reportPushSample. If more than one video send ssrc report arrives in one
                    // call, each later one measures from the one before it.
                    lastSentPacketsVideo = packetSent;
                    lastSentLostVideo = packetLost;

                    videoLossRate = String.format("%.2f", lossRate);
                    videoLossTotal = String.valueOf(packetLost);
                    videoPacketSent = String.valueOf(packetSent);

                    try {
                        videoEncodeFrame = Integer.valueOf(map.get("framesEncoded"));
                    } catch (Exception e) {

                    }

                    // Frames encoded since the previous call; 300 then 330 gives 30.
                    // accumulatePushSample sums this as avgEncFps and divides by the window count.
                    frameSent = videoEncodeFrame - lastFramesEncoded;
                    lastFramesEncoded = videoEncodeFrame;

                    sendLog.append("video::");
                    sendLog.append("\n");
                    for (StatsReport.Value value : report.values) {
                        String valueName = value.name.replace("goog", "");
                        sendLog.append("[").append(valueName)
                                .append(": ").append(value.value).append("]");
                    }
                    sendLog.append("\n");
                }

                if (mediaType != null && mediaType.equals("audio")) {
                    audioCodec = map.get("googCodecName");
                    // Falling back to the last byte count gives a zero bitrate when bytesSent is
                    // missing.
                    long bytesSent = lastSentBytesAudio;
                    try {
                        bytesSent = Long.valueOf(map.get("bytesSent"));
                    } catch (Exception e) {

                    }

                    long curTime = System.currentTimeMillis();
                    // Bytes times 8 over milliseconds is bits per millisecond, which equals
                    // kbit/s, truncated by integer division. For example, 25000 bytes over 2000 ms
                    // gives 100.
                    recvAudioBr = (bytesSent - lastSentBytesAudio) * 8 / (curTime - lastSendTimeAudio);
                    lastSendTimeAudio = curTime;
                    lastSentBytesAudio = bytesSent;
                    avgSendBr = String.valueOf(recvAudioBr);

                    // Same fallback, delta and loss-rate steps as for video, run against the audio
                    // counters.
                    long packetSent = lastSentPacketsAudio, packetLost = lastSentLostAudio;
                    try {
                        packetSent = Long.valueOf(map.get("packetsSent"));
                        packetLost = Long.valueOf(map.get("packetsLost"));
                    } catch (Exception e) {

                    }
                    long deltaLost = packetLost - lastSentLostAudio;
                    long deltaTtl = packetLost - lastSentLostAudio + packetSent - lastSentPacketsAudio;

                    double lossRate = 0;
                    if (deltaTtl == 0) lossRate = 0;
                    else {
                        lossRate = (double) deltaLost / (double) deltaTtl;
                    }
                    lastSentPacketsAudio = packetSent;
                    lastSentLostAudio = packetLost;

                    audioLossRate = String.format("%.2f", lossRate);
                    audioLossTotal = String.valueOf(packetLost);
                    audioPacketSent = String.valueOf(packetSent);

                    sendLog.append("audio::");
                    sendLog.append("\n");
                    for (StatsReport.Value value : report.values) {
                        String valueName = value.name.replace("goog", "");
                        sendLog.append("[").append(valueName)
                                .append(": ").append(value.value).append("]");
                    }
                    sendLog.append("\n");
                }

            } else if (report.id.equals("bweforvideo")) {
                map = toMap(report);
                // These readings are in bits per second; trimToKbps turns each into a kbit/s
                // string.
                avgEncBr = map.get("googActualEncBitrate");
                avgTransBr = map.get("googTransmitBitrate");
                avgRtransBr = map.get("googRetransmitBitrate");
                tarEncBr = map.get("googTargetEncBitrate");
                avgEncBr = trimToKbps(avgEncBr);
                avgTransBr = trimToKbps(avgTransBr);
                avgRtransBr = trimToKbps(avgRtransBr);
                tarEncBr = trimToKbps(tarEncBr);

                bweLog.append(report.id);
                bweLog.append("\n");
                for (StatsReport.Value value : report.values) {
                    String valueName = value.name.replace("goog", "").replace("Available", "");
                    bweLog.append("[").append(valueName).append(": ").append(value.value).append("]");
                }

            } else if (report.type.equals("googCandidatePair")) {
                map = toMap(report);
                String active = map.get("googActiveConnection");
                // Only the active pair sets the connection type reported in the Bundle.
                if (active != null && active.equals("true")) {
                    candidetType = map.get("googTransportType");
                    candidateLog.append(report.id);
                    candidateLog.append("\n");
                    for (StatsReport.Value value : report.values) {
                        String valueName = value.name.replace("goog", "");
                        candidateLog.append("[").append(valueName)
                                .append(": ").append(value.value).append("]");
                    }
                }
                // Any pair with a tcp transport, active or not, switches the tag used in later
                // reports. Nothing in this class switches it back to UDP.
                String candidateType = map.get("googTransportType");
                if (candidateType != null && candidateType.equals("tcp")) {
                    this.transportTag = VersionFlags.isScRtcBuild ? "sc_tcp" : "rtc_tcp";
                }
            }
        }
        // Derived from config on every call: enableHwAcc without enableNs gives video, enableNs
        // without enableHwAcc gives audio, and both or neither gives av.
        this.mediaType = "av";
        if (config.enableHwAcc && !config.enableNs) {
            this.mediaType = "video";
        }
        if (!config.enableHwAcc && config.enableNs) {
            this.mediaType = "audio";
        }
        // recvAudioBr holds the sent audio bitrate in kbit/s here, and accumulatePushSample sums
        // it as sendAbr.
        accumulatePushSample(isLast, avgTransFps, avgTransBr, avgRtransBr, tarEncBr, recvAudioBr, frameSent);

        // A new Bundle on every call. putString accepts null, so any stat the poll lacked is
        // stored as null.
        Bundle bundle = new Bundle();
        bundle.putString("USER_ACTION", "PUSH");
        bundle.putString("USER_INFO", userInfo);
        bundle.putString("TARGET_VIDEO_FPS", String.valueOf(config.bitrate));
        bundle.putString("TARGET_VIDEO_WIDTH", String.valueOf(config.videoHeight));
        bundle.putString("TARGET_VIDEO_HEIGHT", String.valueOf(config.frameRate));
        bundle.putString("TARGET_VIDEO_BR", String.valueOf(config.minBitrate));
        bundle.putString("ACTUAL_SENT_VIDEO_FPS", avgTransFps);
        bundle.putString("ACTUAL_SENT_VIDEO_WIDTH", width);
        bundle.putString("ACTUAL_SENT_VIDEO_HEIGHT", height);
        bundle.putString("ACTUAL_ENC_VIDEO_BR", avgEncBr);
        bundle.putString("ACTUAL_TRANSMIT_VIDEO_BR",avgTransBr);
        bundle.putString("ACTUAL_RETRANSMIT_VIDEO_BR", avgRtransBr);
        bundle.putString("ACTUAL_SENT_AUDIO_BR", avgSendBr);
        bundle.putString("ACTUAL_PUSH_VIDEO_LOSS_RATE", videoLossRate);
        bundle.putString("ACTUAL_PUSH_VIDEO_LOSS_TOTAL", videoLossTotal);
        bundle.putString("ACTUAL_PUSH_VIDEO_SENT_TOTAL", videoPacketSent);
        bundle.putString("ACTUAL_PUSH_AUDIO_LOSS_RATE", audioLossRate);
        bundle.putString("ACTUAL_PUSH_AUDIO_LOSS_TOTAL", audioLossTotal);
        bundle.putString("ACTUAL_PUSH_AUDIO_SENT_TOTAL", audioPacketSent);
        bundle.putString("ACTUAL_PUSH_VIDEO_ENCODE_AVG_MS",avgVideoEncodeTime);
        bundle.putString("ACTUAL_TRANSMIT_CONN_TYPE", candidetType);
        bundle.putString("ACTUAL_PUSH_VIDEO_ENCODE_NAME", videoCodec);
        bundle.putString("ACTUAL_PUSH_AUDIO_ENCODE_NAME", audioCodec);
        return bundle;
    }

    // Drops the last three digits (bps to kbps); "0" when the value is missing or too short.
    private String trimToKbps(String origin) {
        // For example, "1234567" gives "1234" and "999" gives "0" instead of an empty string. The
        // text is not parsed, so a non-numeric value is cut the same way.
        return origin == null || origin.length() <= 3 ? "0" : origin.substring(0, origin.length() - 3);
    }

    // Averages the accumulated pull sample, computes loss ratios clamped to [0, 1] and sends it.
    private void reportPullSample() {
        // Windowing matches reportPushSample: sums divide by sampleCount, which is nonzero on both
        // call paths, and the packet totals become window end minus start.
        pullSample.micUrl = urlPrefix;
        pullSample.transInfo = transportTag;
        pullSample.avgDecFps = pullSample.avgDecFps / (double) sampleCount;
        pullSample.avgTransFps = pullSample.avgTransFps / (double) sampleCount;
        pullSample.ttlVsp = lastRecvPacketsVideo - pullSample.ttlVsp;
        pullSample.ttlAsp = lastRecvPacketsAudio - pullSample.ttlAsp;
        pullSample.avgVbr = pullSample.avgVbr / (double)sampleCount;
        pullSample.avgAbr = pullSample.avgAbr / (double)sampleCount;
        // NaN or infinity from a zero packet total is discarded by the checks on the next two
        // lines.
        double tmpVlr = (double)(lastRecvLostVideo - videoLostBase) / (double)pullSample.ttlVsp;
        double tmpAlr = (double)(lastRecvLostAudio - audioLostBase) / (double)pullSample.ttlAsp;
        pullSample.avgVlr = pullSample.ttlVsp == 0 ? 0 : tmpVlr > 1 ? 1 : tmpVlr;
        pullSample.avgAlr = pullSample.ttlAsp == 0 ? 0 : tmpAlr > 1 ? 1 : tmpAlr;
        pullSample.micType = mediaType;
        ReportUtils.send(pullSample);
        this.pullSample = null;
        sampleCount = 0;
    }

    /**
     * Receive-side counterpart of buildSendBundle. It reads recv ssrc reports, computes received
     * bitrates and loss rates against the lastRecv counters, and records the active candidate
     * pair. Here the bweforvideo report only feeds its log text, so the pull Bundle carries no
     * bandwidth-estimate bitrates.
     */
    private Bundle buildRecvBundle(StatsReport[] reports, boolean isLast) {
        Map<String, String> map;
        StringBuilder bweLog = new StringBuilder();
        StringBuilder recvLog = new StringBuilder();
        StringBuilder candidateLog = new StringBuilder();

        String avgVideoFps = null;
        String avgTransFps = null;
        String width = null;
        String height = null;
        String recvVideoBr = null;
        String recvAudioBr = null;
        String videoLossRate = null;
        String videoLossTotal = null;
        String videoPacketRecv = null;
        String audioLossRate = null;
        String audioLossTotal = null;
        String audioPacketRecv = null;
        String candidetType = null;
        String videoCodec = null;
        String audioCodec = null;
        String avgVideoDecTime = null;
        String audioCurDelay = null;
        for (StatsReport report : reports) {
            // Matches only incoming stream reports: the type must be ssrc and the id must contain
            // both "ssrc" and "recv".
            if (report.type.equals("ssrc") && report.id.contains("ssrc") && report.id.contains("recv")) {
                map = toMap(report);

                String mediaType = map.get("mediaType");
                if (mediaType != null && mediaType.equals("video")) {
                    width = map.get("googFrameWidthReceived");

                    height = map.get("googFrameHeightReceived");

                    avgVideoFps = map.get("googFrameRateDecoded");

                    avgTransFps = map.get("googFrameRateReceived");

                    videoCodec = map.get("googCodecName");

                    avgVideoDecTime = map.get("googDecodeMs");

                    // Falling back to the last byte count gives a zero bitrate when bytesReceived
                    // is missing.
                    long bytesRecv = lastRecvBytesVideo;
                    try {
                        bytesRecv = Long.valueOf(map.get("bytesReceived"));
                    } catch (Exception e) {

                    }
                    long curTime = System.currentTimeMillis();
                    // Same kbit/s formula as the send side: 50000 bytes over 4000 ms gives 100. It
                    // uses the video timestamp only, so video and audio intervals are measured
                    // separately.
                    long videoRecvBr = (bytesRecv - lastRecvBytesVideo) * 8 / (curTime - lastRecvTimeVideo);

                    lastRecvTimeVideo = curTime;
                    lastRecvBytesVideo = bytesRecv;
                    recvVideoBr = String.valueOf(videoRecvBr);

                    // Starting from the previous counters makes missing values give zero deltas
                    // instead of failing.
                    long packetRecv = lastRecvPacketsVideo, packetLost = lastRecvLostVideo;
                    try {
                        packetRecv = Long.valueOf(map.get("packetsReceived"));
                        packetLost = Long.valueOf(map.get("packetsLost"));
                    } catch (Exception e) {

                    }
                    // The total counts packets received plus lost since the last call. For
                    // example, lost going from 2 to 4 and received from 500 to 598 gives 2 / 100 =
                    // 0.02.
                    long deltaLost = packetLost - lastRecvLostVideo;
                    long deltaTtl = packetLost - lastRecvLostVideo + packetRecv - lastRecvPacketsVideo;

                    double lossRate = 0;
                    if (deltaTtl == 0) lossRate = 0;
                    else {
                        lossRate = (double) deltaLost / (double) deltaTtl;
                    }
                    // These stored counters feed the next call's deltas and reportPullSample's
                    // window totals.
                    lastRecvPacketsVideo = packetRecv;
                    lastRecvLostVideo = packetLost;

                    videoLossRate = String.format("%.2f", lossRate);
                    videoLossTotal = String.valueOf(packetLost);
                    videoPacketRecv = String.valueOf(packetRecv);

                    recvLog.append("video::");
                    recvLog.append("\n");
                    for (StatsReport.Value value : report.values) {
                        String valueName = value.name.replace("goog", "");
                        recvLog.append("[").append(valueName)
                                .append(": ").append(value.value).append("]");
                    }
                    recvLog.append("\n");
                }

                if (mediaType != null && mediaType.equals("audio")) {
                    audioCodec = map.get("googCodecName");

                    // Passed on as the raw string, with no parsing or unit change.
                    audioCurDelay = map.get("googCurrentDelayMs");

                    long bytesRecv = lastRecvBytesAudio;
                    try {
                        bytesRecv = Long.valueOf(map.get("bytesReceived"));
                    } catch (Exception e) {

                    }

                    long curTime = System.currentTimeMillis();
                    // Audio keeps its own byte count and timestamp, so this interval can differ
                    // from the video one in the same poll.
                    long audioRecvBr = (bytesRecv - lastRecvBytesAudio) * 8 / (curTime - lastRecvTimeAudio);
                    lastRecvTimeAudio = curTime;
                    lastRecvBytesAudio = bytesRecv;
                    recvAudioBr = String.valueOf(audioRecvBr);

                    // Same fallback and loss-rate steps as for video, run against the audio
                    // counters.
                    long packetRecv = lastRecvPacketsAudio, packetLost = lastRecvLostAudio;
                    try {
                        packetRecv = Long.valueOf(map.get("packetsReceived"));
                        packetLost = Long.valueOf(map.get("packetsLost"));
                    } catch (Exception e) {

                    }
                    long deltaLost = packetLost - lastRecvLostAudio;
                    long deltaTtl = packetLost - lastRecvLostAudio + packetRecv - lastRecvPacketsAudio;

                    double lossRate = 0;
                    if (deltaTtl == 0) lossRate = 0;
                    else {
                        lossRate = (double) deltaLost / (double) deltaTtl;
                    }

                    lastRecvPacketsAudio = packetRecv;
                    lastRecvLostAudio = packetLost;

                    audioLossRate = String.format("%.2f", lossRate);
                    audioLossTotal = String.valueOf(packetLost);
                    audioPacketRecv = String.valueOf(packetRecv);

                    recvLog.append("audio::");
                    recvLog.append("\n");
                    for (StatsReport.Value value : report.values) {
                        String valueName = value.name.replace("goog", "");
                        recvLog.append("[").append(valueName)
                                .append(": ").append(value.value).append("]");
                    }
                    recvLog.append("\n");
                }
            } else if (report.id.equals("bweforvideo")) {
                bweLog.append(report.id);
                bweLog.append("\n");
                for (StatsReport.Value value : report.values) {
                    String valueName = value.name.replace("goog", "").replace("Available", "");
                    bweLog.append("[").append(valueName).append(": ").append(value.value).append("]");
                }

            } else if (report.type.equals("googCandidatePair")) {
                map = toMap(report);
                String active = map.get("googActiveConnection");
                if (active != null && active.equals("true")) {
                    candidetType = map.get("googTransportType");
                    candidateLog.append(report.id);
                    candidateLog.append("\n");
                    for (StatsReport.Value value : report.values) {
                        String valueName = value.name.replace("goog", "");
                        candidateLog.append("[").append(valueName)
                                .append(": ").append(value.value).append("]");
                    }
                }
                // As on the send side, any tcp pair switches the tag for all later reports.
                String candidateType = map.get("googTransportType");
                if (candidateType != null && candidateType.equals("tcp")) {
                    this.transportTag = VersionFlags.isScRtcBuild ? "sc_tcp" : "rtc_tcp";
                }
            }
        }
        this.mediaType = "av";
        if (config.enableHwAcc && !config.enableNs) {
            this.mediaType = "video";
        }
        if (!config.enableHwAcc && config.enableNs) {
            this.mediaType = "audio";
        }
        // Decoded fps is summed as avgDecFps and received fps as avgTransFps; missing values add
        // 0.
        accumulatePullSample(isLast, avgVideoFps, avgTransFps, recvVideoBr, recvAudioBr);

        Bundle bundle = new Bundle();
        bundle.putString("USER_ACTION", "PULL");
        bundle.putString("USER_INFO", userInfo);
        bundle.putString("ACTUAL_RECV_VIDEO_FPS", avgVideoFps);
        bundle.putString("ACTUAL_RECV_VIDEO_WIDTH", width);
        bundle.putString("ACTUAL_RECV_VIDEO_HEIGHT", height);
        bundle.putString("ACTUAL_DEC_VIDEO_BR", recvVideoBr);
        bundle.putString("ACTUAL_RECV_AUDIO_BR", recvAudioBr);
        bundle.putString("ACTUAL_PULL_VIDEO_LOSS_RATE", videoLossRate);
        bundle.putString("ACTUAL_PULL_VIDEO_LOSS_TOTAL", videoLossTotal);
        bundle.putString("ACTUAL_PULL_VIDEO_RECV_TOTAL", videoPacketRecv);
        bundle.putString("ACTUAL_PULL_AUDIO_LOSS_RATE", audioLossRate);
        bundle.putString("ACTUAL_PULL_AUDIO_LOSS_TOTAL", audioLossTotal);
        bundle.putString("ACTUAL_PULL_AUDIO_RECV_TOTAL", audioPacketRecv);
        bundle.putString("ACTUAL_TRANSMIT_CONN_TYPE", candidetType);
        bundle.putString("ACTUAL_PULL_VIDEO_DECODE_NAME", videoCodec);
        bundle.putString("ACTUAL_PULL_VIDEO_DECODE_MS", avgVideoDecTime);
        bundle.putString("ACTUAL_PULL_AUDIO_DECODE_NAME", audioCodec);
        bundle.putString("ACTUAL_PULL_AUDIO_DELAY_MS", audioCurDelay);
        return bundle;
    }

    /**
     * Entry point for each stats poll; the direction was fixed by the constructor. Every call
     * updates the stored counters, so polls must be passed in time order. A final call with isLast
     * true flushes the partial window, and that call's own values reach the Bundle but not the
     * report.
     */
    public Bundle buildBundle(StatsReport[] statisticsReports, boolean isLast) {
        Bundle bundle;
        if (sending) {
            bundle = buildSendBundle(statisticsReports, isLast);
        } else {
            bundle = buildRecvBundle(statisticsReports, isLast);
        }
        return bundle;
    }

    public void setUrl(String url) {
        if (TextUtils.isEmpty(url) || !url.startsWith("wsrtc://")) {
            ALog.e("PCStatsStatisticWrapper", "setMicUrl. url invalid");
            return;
        }

        String parts[] = url.substring(8).split("/");
        if (parts.length < 4) {
            ALog.e("PCStatsStatisticWrapper", "setMicUrl. url invalid");
            return;
        }
        // Joins the first four parts and ignores any further ones: a/b/c/d/e gives "a/b_c/d".
        urlPrefix = parts[0] + "/" + parts[1] + "_" + parts[2] + "/" + parts[3];
    }
}
