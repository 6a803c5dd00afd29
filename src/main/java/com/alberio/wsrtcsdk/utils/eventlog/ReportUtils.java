/*
 * Shared helpers for formatting numbers, sending a built event and setting the ids every event
 * carries.
 */
package com.alberio.wsrtcsdk.utils.eventlog;

import java.text.DecimalFormat;

public class ReportUtils {


    public static String formatDecimal(double number, int scale) {
        if (scale < 0) {
            throw new IllegalArgumentException("The scale must be a positive integer or zero");
        }
        DecimalFormat df;
        // Scale 2 builds the pattern "0.00", so 3.456 becomes "3.46"; the pattern fixes the number
        // of digits shown.
        if(scale == 0) {
            df = new DecimalFormat("0");
        } else {
            String f = "0.";
            for(int i = 0; i < scale; i++) {
                f += "0";
            }
            df = new DecimalFormat(f);
        }
        return df.format(number);

    }

    public static void send(ReportEvent event) {
        event.build().send();
    }

    public static void setIds(String roomId, String sessionId) {
        // A null or empty room id becomes "-1".
        ReportEvent.roomId = roomId != null && !roomId.isEmpty()? roomId : "-1";
        ReportEvent.sessionId = sessionId;
    }
}
