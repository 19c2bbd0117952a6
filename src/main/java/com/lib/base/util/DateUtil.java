package com.lib.base.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

    public static String formatDate(Date date, String pattern) {
        // A new formatter per call, since SimpleDateFormat instances are not thread-safe.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    /**
     * time is an epoch number, in seconds when it has at most 10 digits, else in milliseconds.
     * Text that is not a number comes back unchanged.
     */
    public static String formatDate(String time, String pattern) {
        long value;
        try {
            // A null time throws here, is caught below, and comes back as null.
            value = Long.parseLong(time.trim());
        } catch (RuntimeException e) {
            return time;
        }
        // Example: 1700000000 (10 digits) is taken as seconds and becomes 1700000000000 ms. A
        // 13-digit value is already milliseconds.
        if (Math.abs(value) < 10_000_000_000L) {
            value *= 1000;
        }
        return formatDate(new Date(value), pattern);
    }

    public static Date getDateAfterDay(Date date, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Negative days go back. Month and year roll over as needed.
        calendar.add(Calendar.DAY_OF_YEAR, days);
        return calendar.getTime();
    }
}
