/*
 * Renders RTC statistics from a Bundle as fixed-width text rows, with one method for the sending
 * side and one for the receiving side. Each cell joins a short label to a Bundle value and is
 * left-justified by String.format; a missing key prints as the text null.
 */
package com.alberio.wsrtcsdk.utils;

import android.os.Bundle;

public class BundleFormatter {
    /**
     * Values read with getString must be stored as strings, since Bundle.getString yields null for
     * other types; values read with get accept any type and print through string concatenation.
     */
    public static String formatTransmitStats(Bundle transmitStatInfo) {
        // Six rows: user info in three cells, then five rows of four cells (target settings,
        // actual sent values, bit rates, video loss, audio loss). A %-10s cell pads "FPS:15" to
        // ten characters but never cuts longer text, so wide values push later columns right.
        return String.format(
                "%-10s %-14s %-14s\n" +
                        "%-10s %-14s %-10s %-10s\n" +
                        "%-10s %-14s %-10s %-10s\n" +
                        "%-10s %-14s %-10s %-10s\n" +
                        "%-10s %-14s %-10s %-10s\n" +
                        "%-10s %-14s %-10s %-10s",
                "USERINFO:", "ACTION:" + transmitStatInfo.getString("USER_ACTION"), "UID:" + transmitStatInfo.getString("USER_INFO"),
                "TARGET:::", "RES:" + transmitStatInfo.getString("TARGET_VIDEO_WIDTH") + "*" + transmitStatInfo.getString("TARGET_VIDEO_HEIGHT"), "FPS:" + transmitStatInfo.getString("TARGET_VIDEO_FPS"), "VBR:" + transmitStatInfo.get("TARGET_VIDEO_BR"),
                "ACT-" + transmitStatInfo.getString("ACTUAL_TRANSMIT_CONN_TYPE", "").toUpperCase() + ":", "RES:" + transmitStatInfo.getString("ACTUAL_SENT_VIDEO_WIDTH") + "*" + transmitStatInfo.getString("ACTUAL_SENT_VIDEO_HEIGHT"), "FPS:" + transmitStatInfo.getString("ACTUAL_SENT_VIDEO_FPS"), "ABR:" + transmitStatInfo.get("ACTUAL_SENT_AUDIO_BR"),
                "", "EVBR:" + transmitStatInfo.get("ACTUAL_ENC_VIDEO_BR"), "TVBR:" + transmitStatInfo.get("ACTUAL_TRANSMIT_VIDEO_BR"), "RVBR:" + transmitStatInfo.get("ACTUAL_RETRANSMIT_VIDEO_BR"),
                "", "VLR:" + transmitStatInfo.get("ACTUAL_PUSH_VIDEO_LOSS_RATE"), "VLT:" + transmitStatInfo.get("ACTUAL_PUSH_VIDEO_LOSS_TOTAL"), "VST:" + transmitStatInfo.get("ACTUAL_PUSH_VIDEO_SENT_TOTAL"),
                "", "ALR:" + transmitStatInfo.get("ACTUAL_PUSH_AUDIO_LOSS_RATE"), "ALT:" + transmitStatInfo.get("ACTUAL_PUSH_AUDIO_LOSS_TOTAL"), "AST:" + transmitStatInfo.get("ACTUAL_PUSH_AUDIO_SENT_TOTAL"));
    }

    public static String formatReceiveStats(Bundle receiveStatInfo) {
        // Five rows; the third holds only the audio bit rate in two cells and ends in a space
        // before the newline. The connection type defaults to an empty string, so toUpperCase is
        // never applied to null.
        return String.format(
                "%-10s %-14s %-14s\n" +
                        "%-10s %-14s %-10s %-10s\n" +
                        "%-10s %-10s \n" +
                        "%-10s %-14s %-10s %-10s\n" +
                        "%-10s %-14s %-10s %-10s",

                "USERINFO:", "ACTION:" + receiveStatInfo.getString("USER_ACTION"), "UID:" + receiveStatInfo.getString("USER_INFO"),
                "ACT-" + receiveStatInfo.getString("ACTUAL_TRANSMIT_CONN_TYPE", "").toUpperCase() + ":", "RES:" + receiveStatInfo.getString("ACTUAL_RECV_VIDEO_WIDTH") + "*" + receiveStatInfo.getString("ACTUAL_RECV_VIDEO_HEIGHT"), "FPS:" + receiveStatInfo.getString("ACTUAL_RECV_VIDEO_FPS"), "VBR:" + receiveStatInfo.get("ACTUAL_DEC_VIDEO_BR"),
                "", "ABR:" + receiveStatInfo.get("ACTUAL_RECV_AUDIO_BR"),
                "", "VLR:" + receiveStatInfo.get("ACTUAL_PULL_VIDEO_LOSS_RATE"), "VLT:" + receiveStatInfo.get("ACTUAL_PULL_VIDEO_LOSS_TOTAL"), "VRT:" + receiveStatInfo.get("ACTUAL_PULL_VIDEO_RECV_TOTAL"),
                "", "ALR:" + receiveStatInfo.get("ACTUAL_PULL_AUDIO_LOSS_RATE"), "ALT:" + receiveStatInfo.get("ACTUAL_PULL_AUDIO_LOSS_TOTAL"), "ART:" + receiveStatInfo.get("ACTUAL_PULL_AUDIO_RECV_TOTAL")
        );
    }
}
