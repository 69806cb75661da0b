/*
 * Moves a sent or delivered message to HEARD_ACKNOWLEDGED, persisting and broadcasting the change.
 */
package ai.pop.talk.statemachine.sender;

import logging.core.Logger2;

public class HeardAckHandler extends StatusHandlerBase {
    private static final String logTag = "ai.pop.talk.statemachine.sender.c";

    @Override
    public void handle(SenderMessage message) {
        if (message.getState() == SenderMessageState.SENT ||
                message.getState() == SenderMessageState.DELIVERED_ACKNOWLEDGED) {
            message.applyState(SenderMessageState.HEARD_ACKNOWLEDGED);
            persistAndNotify(message);
        } else if (message.getState() != SenderMessageState.HEARD_ACKNOWLEDGED) {
            Logger2.reportException(new IllegalStateException());
        }
    }
}
