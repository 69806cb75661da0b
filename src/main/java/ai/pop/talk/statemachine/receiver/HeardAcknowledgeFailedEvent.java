/*
 * Records that a heard acknowledgement failed. A HEARD message moves to HEARD_ACKNOWLEDGE_FAILED
 * (-4) and the new status is stored.
 */
package ai.pop.talk.statemachine.receiver;

import ai.pop.talk.conversation2.MessageDbUpdater;
import logging.core.Logger2;

public class HeardAcknowledgeFailedEvent implements ReceiverEvent {
    private static final String TAG = "ai.pop.talk.statemachine.receiver.k";

    @Override
    public void handle(ReceiverMessage message) {
        // Only HEARD qualifies; from any other state the message is left unchanged and the
        // mismatch is reported.
        boolean isValidState = message.getState() == ReceiverMessageState.HEARD;
        if (isValidState) {
            message.updateState(ReceiverMessageState.HEARD_ACKNOWLEDGE_FAILED);
            MessageDbUpdater.updateMessageStatus(message.getState().getValue(), message.getMessageId());
        } else {
            Logger2.report(new IllegalStateException());
        }
    }
}
