package ai.pop.talk.utils;

/**
 * Times shown in the conversation list.
 */
public final class TimeUtils {

    private TimeUtils() {
    }

    /**
     * The time of a UTC message timestamp as the list shows it: clock time today, with the day
     * otherwise (see TimeFormatter.formatTime); "" when unreadable.
     */
    public static String formatChatTimestamp(String timestamp) {
        return TimeFormatter.formatTime(timestamp);
    }
}
