package com.dallelin.hhcc_common.base.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** Dates as the backend writes them: UTC text "yyyy-MM-dd'T'HH:mm:ss'Z'". */
public class DateUtils {

    private static final String UTC_PATTERN = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    /** The backend's UTC time as a date. */
    public static Date toLocalDate(String utcTime) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat(UTC_PATTERN, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.parse(String.valueOf(utcTime));
    }

    public static Calendar toLocalCalendar(String utcTime) throws ParseException {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(toLocalDate(utcTime));
        return calendar;
    }

    /** The day of growth since that time: 1 on its own day, 0 where the text is no such time. */
    public static int getDay(String utcTime) {
        Calendar start;
        try {
            start = toLocalCalendar(utcTime);
        } catch (ParseException e) {
            return 0;
        }
        Calendar today = Calendar.getInstance();
        for (Calendar c : new Calendar[]{start, today}) {
            c.set(Calendar.HOUR_OF_DAY, 12);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
        }
        return (int) Math.round((today.getTimeInMillis() - start.getTimeInMillis()) / (double) DAY_MS) + 1;
    }

    /** This device's offset from UTC in hours. */
    public static int getTimeZoneOffset() {
        return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / (60 * 60 * 1000);
    }

    public static String formatCustomTypeDate(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    /** The time in the backend's UTC form. */
    public static String formatYMDTZ(long millis) {
        SimpleDateFormat format = new SimpleDateFormat(UTC_PATTERN, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    public static String formatDateTime(String utcTime) {
        try {
            return formatDateTime(toLocalDate(utcTime));
        } catch (ParseException e) {
            return "";
        }
    }

    /** The form the app shows times in. */
    public static String formatDateTime(Date date) {
        return formatCustomTypeDate(date, "yyyy-MM-dd HH:mm");
    }

    /** Moves to the first day of the next month, at midnight. */
    public static void setTimeToNextMonth(Calendar calendar) {
        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), 1, 0, 0, 0);
        calendar.add(Calendar.MONTH, 1);
    }

    /** Whether the time has not passed the end. */
    public static boolean inTimeRange(Calendar end, Calendar time) {
        return !time.after(end);
    }
}
