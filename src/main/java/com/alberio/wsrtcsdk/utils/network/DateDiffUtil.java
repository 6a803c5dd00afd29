/*
 * Counts the whole days from a formatted date to now.
 */
package com.alberio.wsrtcsdk.utils.network;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateDiffUtil {
    public static long daysBetween(String dateText, String dateFormat) {
        SimpleDateFormat dateFormatter = new SimpleDateFormat(dateFormat, Locale.getDefault());
        long daysBetween = 0;
        try {
            Date date = dateFormatter.parse(dateText);
            long currentTimeStamp = System.currentTimeMillis();
            long diffMills = currentTimeStamp - date.getTime();
            // Divides by 86,400,000 ms and truncates, so 36 hours ago gives 1; future dates give
            // negative values, and unparseable text leaves 0.
            daysBetween = diffMills / (3600 * 24 * 1000);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return daysBetween;
    }
}
