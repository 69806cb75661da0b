/*
 * Handles a failed heard retry by checking state only: the message should still be
 * HEARD_ACKNOWLEDGE_FAILED; otherwise the mismatch is reported. No status is written.
 */
package ai.pop.talk.statemachine.receiver;

import logging.core.Logger2;

public class HeardAcknowledgeRetryFailedEvent implements ReceiverEvent {
    private static final String TAG = "ai.pop.talk.statemachine.receiver.l";

    @Override
    public void handle(ReceiverMessage message) {
        boolean isValidState = message.getState() == ReceiverMessageState.HEARD_ACKNOWLEDGE_FAILED;
        if (!isValidState) {
            Logger2.report(new IllegalStateException());
        }
    }
}
