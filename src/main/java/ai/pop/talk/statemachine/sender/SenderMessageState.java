/*
 * Lists the sender message states, each with a stored integer value and a text name, and maps
 * stored values back to states. getEvent supplies a handler only for the two acknowledgement
 * states; every other state returns null.
 */
package ai.pop.talk.statemachine.sender;

import java.util.HashMap;
import java.util.Map;

public enum SenderMessageState {
    AWAITING_USER_CONFIRMATION(100) {
        @Override
        public String getDrawableText() {
            return  "msg_state_error";
        }
    },
    CREATED(-1) {
        @Override
        public String getDrawableText() {
            return "msg_state_error";
        }
    },
    BEGIN_RECORDING(1) {
        @Override
        public String getDrawableText() {
            return "msg_state_error";
        }
    },
    END_RECORDING(2) {
        @Override
        public String getDrawableText() {
            return "msg_state_error";
        }
    },
    MEDIA_FILES_UPLOADED(6) {
        @Override
        public String getDrawableText() {
            return "msg_state_error";
        }
    },
    MEDIA_FILES_UPLOAD_FAILED(-6) {
        @Override
        public String getDrawableText() {
            return "msg_state_error";
        }
    },
    SENT(0) {
        @Override
        public String getDrawableText() {
            return "sent";
        }
    },
    DELIVERED_ACKNOWLEDGED(3) {
        @Override
        public String getDrawableText() {
            return "status_contacts_delivered";
        }

        @Override
        public SenderMessageHandler getEvent() {
            return new DeliveredAckEvent();
        }
    },
    HEARD_ACKNOWLEDGED(4) {
        @Override
        public String getDrawableText() {
            return "status_contacts_open";
        }

        @Override
        public SenderMessageHandler getEvent() {
            return new HeardAckEvent();
        }
    },
    BEING_SENT_MESSAGE(-8) {
        @Override
        public String getDrawableText() {
            return "sending";
        }
    },
    SEND_INITIATED(9) {
        @Override
        public String getDrawableText() {
            return "msg_state_error";
        }
    };

    /**
     * Value written to the message status; each constant's value is distinct, so the reverse map
     * holds one entry per state.
     */
    private final int value;

    private static final Map<Integer, SenderMessageState> senderMessageStateMap = new HashMap<Integer, SenderMessageState>();

    static {
        // Enum constants are created before this static block runs, so values() already holds all
        // eleven states here; a duplicate value would replace the earlier entry.
        for (SenderMessageState senderMessageState : SenderMessageState.values()) {
            senderMessageStateMap.put(senderMessageState.value, senderMessageState);
        }
    }

    public int getValue() {
        return value;
    }

    SenderMessageState(int value) {
        this.value = value;
    }

    /**
     * Overloads the built-in valueOf(String) with a lookup by stored value; for example 3 gives
     * DELIVERED_ACKNOWLEDGED, while an unmapped value such as 5 gives null.
     */
    public static SenderMessageState valueOf(int value) {
        return senderMessageStateMap.get(value);
    }

    abstract public String getDrawableText();

    /**
     * This default applies to every state without a handler, so callers of getEvent must check for
     * null before dispatching.
     */
    public SenderMessageHandler getEvent() {
        return null;
    }
}
