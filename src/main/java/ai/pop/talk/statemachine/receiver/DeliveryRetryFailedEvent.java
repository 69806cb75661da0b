/*
 * Handles a failed delivery retry by checking state only: the message is expected to stay in
 * DELIVERY_ACKNOWLEDGE_FAILED, any other state is reported, and no status is written.
 */
package ai.pop.talk.statemachine.receiver;

import logging.core.Logger2;

public class DeliveryRetryFailedEvent implements ReceiverEvent {
    private static final String TAG = "ai.pop.talk.statemachine.receiver.h";

    @Override
    public void handle(ReceiverMessage message) {
        boolean isValidState = message.getState() == ReceiverMessageState.DELIVERY_ACKNOWLEDGE_FAILED;
        if (!isValidState) {
            Logger2.report(new IllegalStateException());
        }
    }
}
