/*
 * Records a delivery acknowledgement: RECEIVED or MEDIA_FILES_DOWNLOADED becomes
 * DELIVERY_ACKNOWLEDGED and is stored by message id.
 */
package ai.pop.talk.statemachine.receiver;

import ai.pop.talk.conversation2.MessageDbUpdater;
import logging.core.Logger2;

public class DeliveryAcknowledgedEvent implements ReceiverEvent {
    private static final String TAG = "ai.pop.talk.statemachine.receiver.j";

    @Override
    public void handle(ReceiverMessage message) {
        if (message.getState() == ReceiverMessageState.RECEIVED
                || message.getState() == ReceiverMessageState.MEDIA_FILES_DOWNLOADED) {
            message.updateState(ReceiverMessageState.DELIVERY_ACKNOWLEDGED);
            MessageDbUpdater.updateMessageStatus(message.getState().getValue(), message.getMessageId());
        } else if (message.getState() != ReceiverMessageState.DELIVERY_ACKNOWLEDGED) {
            Logger2.report(new IllegalStateException());
        }
    }
}
