/*
 * Records a heard acknowledgement: a HEARD message becomes HEARD_ACKNOWLEDGED and is stored.
 */
package ai.pop.talk.statemachine.receiver;

import ai.pop.talk.conversation2.MessageDbUpdater;
import logging.core.Logger2;

public class HeardAcknowledgedEvent implements ReceiverEvent {
    private static final String TAG = "ai.pop.talk.statemachine.receiver.n";

    @Override
    public void handle(ReceiverMessage message) {
        // Unlike the delivery handler, a repeat on an already acknowledged message is reported.
        if (message.getState() == ReceiverMessageState.HEARD) {
            message.updateState(ReceiverMessageState.HEARD_ACKNOWLEDGED);
            MessageDbUpdater.updateMessageStatus(message.getState().getValue(), message.getMessageId());
        } else {
            Logger2.report(new IllegalStateException());
        }
    }
}
