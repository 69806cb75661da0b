package ai.pop.talk.utils;

import ai.pop.talk.amplitude.EventBuilder;

/**
 * Analytics for list interactions.
 */
public final class AnalyticsHelper {

    private AnalyticsHelper() {
    }

    /**
     * A "Tap On Item" event with the tapped row's position and the list it is in, e.g. "Recents".
     */
    public static void logItemClick(int position, String context) {
        new EventBuilder()
                .setEventName("Tap On Item")
                .setContext(context)
                .setIndex(position)
                .send();
    }
}
