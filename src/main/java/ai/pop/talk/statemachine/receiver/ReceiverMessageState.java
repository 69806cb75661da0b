/*
 * The receive-side message states, each with the integer stored as the message status. Failure
 * states use the negative of their success value (download 7/-7, delivery 3/-3, heard
 * acknowledgement 4/-4). valueOf(int) maps a stored status back to its state.
 */
package ai.pop.talk.statemachine.receiver;

import java.util.HashMap;
import java.util.Map;

public enum ReceiverMessageState {
    RECEIVED(0),

    BEGIN_RECORDING(1),

    END_RECORDING(2),

    MEDIA_FILES_DOWNLOADED(7),
    MEDIA_FILES_DOWNLOAD_FAILED(-7),

    DELIVERY_ACKNOWLEDGED(3),
    DELIVERY_ACKNOWLEDGE_FAILED(-3),

    HEARD(5),
    HEARD_ACKNOWLEDGED(4),
    HEARD_ACKNOWLEDGE_FAILED(-4),

    DELETED(1000);

    /**
     * Filled once in the static block from values(); lookups go from the stored integer to its
     * constant.
     */
    private static final Map<Integer, ReceiverMessageState> receiverMessageStateMap = new HashMap<>();

    static {
        for (ReceiverMessageState receiverMessageState : ReceiverMessageState.values()) {
            receiverMessageStateMap.put(receiverMessageState.value, receiverMessageState);
        }
    }

    private final int value;
    public int getValue() {
        return value;
    }

    ReceiverMessageState(int value) {
        this.value = value;
    }

    /**
     * This int overload sits beside the generated valueOf(String). An unmapped status, for example
     * 6, returns null rather than throwing.
     */
    public static ReceiverMessageState valueOf(int messageStatus) {
        return receiverMessageStateMap.get(messageStatus);
    }
}
