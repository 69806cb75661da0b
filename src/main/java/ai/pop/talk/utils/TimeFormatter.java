package ai.pop.talk.utils;

import ai.pop.talk.app2.PreferenceKeys;

import android.text.TextUtils;

import com.appscope.prefs.AppContextHolder;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import logging.core.Logger2;

/**
 * Timestamps travel and are stored as Strings in UTC, e.g. "20190412T093015.250Z"
 * (yyyyMMdd'T'HHmmss.SSS'Z'). Because the digits have fixed widths, such Strings sort and compare
 * (also in SQL) in time order. Display strings use the device's time zone and locale.
 *
 * Message durations are "mm:ss" Strings, e.g. "01:05" for 65 seconds.
 *
 * SimpleDateFormat is not thread-safe, so every call makes its own formatter.
 */
public final class TimeFormatter {

    private static final String TIMESTAMP_PATTERN = "yyyyMMdd'T'HHmmss.SSS'Z'";

    private static final long WEEK_MILLIS = TimeUnit.DAYS.toMillis(7);

    private TimeFormatter() {
    }

    private static DateFormat utcFormat() {
        SimpleDateFormat format = new SimpleDateFormat(TIMESTAMP_PATTERN, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        format.setLenient(false);
        return format;
    }

    /**
     * The current time as a UTC timestamp String.
     */
    public static String nowUtcTimestamp() {
        return formatUtcTimestamp(new Date());
    }

    public static String formatUtcTimestamp(Date date) {
        return utcFormat().format(date);
    }

    /**
     * The current time as milliseconds since the epoch (UTC), in decimal, e.g. "1555061415250".
     * This is the form the status history API takes, and so the form kept in
     * lastStatusHistoryApiCallTimestamp.
     */
    public static String epochUtcTimestamp() {
        return String.valueOf(System.currentTimeMillis());
    }

    /**
     * Remembers now as the time of the last status history call, so the next call asks only for
     * what changed since.
     */
    public static void saveStatusHistoryCallTime() {
        AppContextHolder.put(PreferenceKeys.lastStatusHistoryApiCallTimestamp, epochUtcTimestamp());
    }

    /**
     * Returns null for null, empty or malformed input.
     */
    public static Date parseTimeStamp(String timestamp) {
        if (TextUtils.isEmpty(timestamp)) {
            return null;
        }
        try {
            return utcFormat().parse(timestamp);
        } catch (ParseException e) {
            Logger2.warn("Unparseable timestamp %s", timestamp);
            return null;
        }
    }

    /**
     * The timestamp of this moment a week ago, for "recent" queries.
     */
    public static String sevenDaysAgoTimestamp() {
        return formatUtcTimestamp(new Date(System.currentTimeMillis() - WEEK_MILLIS));
    }

    /**
     * True when the timestamp lies more than seven days in the past. An unreadable timestamp
     * counts as old.
     */
    public static boolean isOlderThanWeek(String timestamp) {
        Date date = parseTimeStamp(timestamp);
        return date == null || System.currentTimeMillis() - date.getTime() > WEEK_MILLIS;
    }

    /**
     * first minus second, in milliseconds; 0 when either cannot be read.
     */
    public static long timestampDiffMillis(String first, String second) {
        Date firstDate = parseTimeStamp(first);
        Date secondDate = parseTimeStamp(second);
        if (firstDate == null || secondDate == null) {
            return 0;
        }
        return firstDate.getTime() - secondDate.getTime();
    }

    /**
     * Display time of a message timestamp, with the day when it is not today (see
     * formatTime(String, boolean)).
     */
    public static String formatTime(String timestamp) {
        return formatTime(timestamp, true);
    }

    /**
     * Local clock time of a UTC timestamp, e.g. "9:30 AM"; "" when it cannot be read. With
     * withDay, times not from today also name the day: "Yesterday 9:30 AM", "Mon 9:30 AM" within
     * the last week, "Apr 2 9:30 AM" earlier this year and "Apr 2, 2018 9:30 AM" before that.
     */
    public static String formatTime(String timestamp, boolean withDay) {
        Date date = parseTimeStamp(timestamp);
        return date == null ? "" : formatTime(date.getTime(), withDay);
    }

    private static String formatTime(long timeMillis, boolean withDay) {
        Date date = new Date(timeMillis);
        String time = DateFormat.getTimeInstance(DateFormat.SHORT).format(date);
        if (!withDay) {
            return time;
        }
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(timeMillis);
        Calendar now = Calendar.getInstance();
        int days = daysBetween(then, now);
        if (days == 0) {
            return time;
        }
        if (days == 1) {
            return "Yesterday " + time;
        }
        String day;
        if (days > 1 && days < 7) {
            day = new SimpleDateFormat("EEE", Locale.getDefault()).format(date);
        } else if (then.get(Calendar.YEAR) == now.get(Calendar.YEAR)) {
            day = new SimpleDateFormat("MMM d", Locale.getDefault()).format(date);
        } else {
            day = new SimpleDateFormat("MMM d, yyyy", Locale.getDefault()).format(date);
        }
        return day + " " + time;
    }

    /**
     * Date and time of a timestamp, e.g. "Fri, Apr 12, 9:30 AM"; "" when it cannot be read.
     */
    public static String formatFullTimestamp(String timestamp) {
        Date date = parseTimeStamp(timestamp);
        if (date == null) {
            return "";
        }
        return new SimpleDateFormat("EEE, MMM d, ", Locale.getDefault()).format(date)
                + DateFormat.getTimeInstance(DateFormat.SHORT).format(date);
    }

    /**
     * A day header: "Today", "Yesterday" or e.g. "Friday, April 12, 2019".
     */
    public static String formatDate(Date date) {
        Calendar then = Calendar.getInstance();
        then.setTime(date);
        int days = daysBetween(then, Calendar.getInstance());
        if (days == 0) {
            return "Today";
        }
        if (days == 1) {
            return "Yesterday";
        }
        return DateFormat.getDateInstance(DateFormat.FULL).format(date);
    }

    /**
     * Milliseconds as "mm:ss" (remainder dropped), e.g. 65400 gives "01:05". Minutes are not
     * capped at 60.
     */
    public static String formatDuration(long durationMillis) {
        long totalSeconds = Math.max(0, durationMillis) / 1000;
        return String.format(Locale.US, "%02d:%02d", totalSeconds / 60, totalSeconds % 60);
    }

    /**
     * A "mm:ss" (or "hh:mm:ss", or plain seconds) duration in milliseconds; 0 when it cannot be
     * read.
     */
    public static long parseMinuteSecondMillis(String duration) {
        if (TextUtils.isEmpty(duration)) {
            return 0;
        }
        long seconds = 0;
        try {
            for (String part : duration.trim().split(":")) {
                seconds = seconds * 60 + Long.parseLong(part.trim());
            }
        } catch (NumberFormatException e) {
            Logger2.warn("Unparseable duration %s", duration);
            return 0;
        }
        return TimeUnit.SECONDS.toMillis(seconds);
    }

    /**
     * A "mm:ss" duration in whole seconds, e.g. "01:05" gives 65; 0 when it cannot be read.
     */
    public static long formatDurationSeconds(String duration) {
        return TimeUnit.MILLISECONDS.toSeconds(parseMinuteSecondMillis(duration));
    }

    /**
     * Calendar days from then to now (0 = same day, 1 = the day before ...), in local time.
     */
    private static int daysBetween(Calendar then, Calendar now) {
        Calendar a = (Calendar) then.clone();
        Calendar b = (Calendar) now.clone();
        for (Calendar c : new Calendar[]{a, b}) {
            c.set(Calendar.HOUR_OF_DAY, 12);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
        }
        return (int) Math.round((b.getTimeInMillis() - a.getTimeInMillis()) / (double) TimeUnit.DAYS.toMillis(1));
    }
}
