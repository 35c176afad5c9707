package com.dorvanor.conference.jollibee.helpers;

import android.text.format.DateUtils;

import java.util.concurrent.TimeUnit;

/**
 * Date texts and differences for timestamps in milliseconds (as the database stores them).
 */
public class DateFormatUtil {

    /**
     * How long ago the timestamp was, e.g. "5 minutes ago"; under a minute gives "Just now".
     */
    public static String timeSinceSeconds(long timestamp) {
        long now = System.currentTimeMillis();
        if (now - timestamp < DateUtils.MINUTE_IN_MILLIS) {
            return "Just now";
        }
        return DateUtils.getRelativeTimeSpanString(timestamp, now, DateUtils.MINUTE_IN_MILLIS).toString();
    }

    /**
     * Whole days from the start timestamp to the end timestamp.
     */
    public static long retrieveTimeDifferenceDays(long startTimestamp, long endTimestamp) {
        return TimeUnit.MILLISECONDS.toDays(endTimestamp - startTimestamp);
    }
}
