/*
 * Applies a successful delivery retry: DELIVERY_ACKNOWLEDGE_FAILED (-3) becomes
 * DELIVERY_ACKNOWLEDGED (3) and is stored.
 */
package ai.pop.talk.statemachine.receiver;

import ai.pop.talk.conversation2.MessageDbUpdater;
import logging.core.Logger2;

public class DeliveryAcknowledgeRetryEvent implements ReceiverEvent {
    private static final String TAG = "ai.pop.talk.statemachine.receiver.i";

    @Override
    public void handle(ReceiverMessage message) {
        // Only a message whose first acknowledgement failed can be retried; every other state is
        // reported and left unchanged.
        if (message.getState() == ReceiverMessageState.DELIVERY_ACKNOWLEDGE_FAILED) {
            message.updateState(ReceiverMessageState.DELIVERY_ACKNOWLEDGED);
            MessageDbUpdater.updateMessageStatus(message.getState().getValue(), message.getMessageId());
        } else {
            Logger2.report(new IllegalStateException());
        }
    }
}
