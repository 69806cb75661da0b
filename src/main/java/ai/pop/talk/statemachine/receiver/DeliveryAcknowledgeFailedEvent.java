/*
 * Records that a delivery acknowledgement failed. A message in RECEIVED or MEDIA_FILES_DOWNLOADED
 * moves to DELIVERY_ACKNOWLEDGE_FAILED and the new status is stored by message id. Any other state
 * is reported as an IllegalStateException and the message is left unchanged.
 */
package ai.pop.talk.statemachine.receiver;

import ai.pop.talk.conversation2.MessageDbUpdater;
import logging.core.Logger2;

public class DeliveryAcknowledgeFailedEvent implements ReceiverEvent {
    private static final String TAG = "ai.pop.talk.statemachine.receiver.g";

    @Override
    public void handle(ReceiverMessage message) {
        boolean isValidState = message.getState() == ReceiverMessageState.RECEIVED
                || message.getState() == ReceiverMessageState.MEDIA_FILES_DOWNLOADED;
        if (isValidState) {
            message.updateState(ReceiverMessageState.DELIVERY_ACKNOWLEDGE_FAILED);
            // The state is read back after updateState, so the stored value is the one just set,
            // here -3.
            MessageDbUpdater.updateMessageStatus(message.getState().getValue(), message.getMessageId());
        } else {
            Logger2.report(new IllegalStateException());
        }
    }
}
