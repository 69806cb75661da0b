/*
 * Lists the widget kinds, each returning the name that BaseWidgetActivity.dismiss logs for
 * analytics.
 */
package ai.pop.talk.widget;

public enum WidgetType {

    VOICE {
        @Override
        public String getWidgetName() {
            return "voiceWidget";
        }
    },
    SMS {
        @Override
        public String getWidgetName() {
            return "smsWidget";
        }
    },
    OUT_GOING_MISSED_CALL {
        @Override
        public String getWidgetName() {
            return "outGoingMissedCallWidget";
        }
    },
    INCOMING_MISSED_CALL {
        @Override
        public String getWidgetName() {
            return "incomingMissedCallWidget";
        }
    };

    /**
     * Each constant overrides this with its own fixed string.
     */
    public abstract String getWidgetName();
}
