/*
 * Applies a successful heard retry: HEARD_ACKNOWLEDGE_FAILED becomes HEARD_ACKNOWLEDGED (4) and is
 * stored.
 */
package ai.pop.talk.statemachine.receiver;

import ai.pop.talk.conversation2.MessageDbUpdater;
import logging.core.Logger2;

public class HeardAcknowledgeRetryEvent implements ReceiverEvent {
    private static final String TAG = "ai.pop.talk.statemachine.receiver.m";

    @Override
    public void handle(ReceiverMessage message) {
        // Other states are reported and left unchanged, including a message that is already
        // acknowledged.
        if (message.getState() == ReceiverMessageState.HEARD_ACKNOWLEDGE_FAILED) {
            message.updateState(ReceiverMessageState.HEARD_ACKNOWLEDGED);
            MessageDbUpdater.updateMessageStatus(message.getState().getValue(), message.getMessageId());
        } else {
            Logger2.report(new IllegalStateException());
        }
    }
}
