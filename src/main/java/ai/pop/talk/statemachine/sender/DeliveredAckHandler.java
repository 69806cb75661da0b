/*
 * Moves a SENT message to DELIVERED_ACKNOWLEDGED, then persists and broadcasts it.
 */
package ai.pop.talk.statemachine.sender;

import logging.core.Logger2;

public class DeliveredAckHandler extends StatusHandlerBase {
    private static final String logTag = "ai.pop.talk.statemachine.sender.b";

    @Override
    public void handle(SenderMessage message) {
        if (message.getState() == SenderMessageState.SENT) {
            message.applyState(SenderMessageState.DELIVERED_ACKNOWLEDGED);
            persistAndNotify(message);
        } else if (message.getState() != SenderMessageState.DELIVERED_ACKNOWLEDGED) {
            Logger2.reportException(new IllegalStateException());
        }
    }
}
