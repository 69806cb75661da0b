/*
 * Marks a sent or delivered message HEARD_ACKNOWLEDGED, then persists and broadcasts it; other
 * states are ignored without any report.
 */
package ai.pop.talk.statemachine.sender;

public class HeardAckEvent extends StatusHandlerBase {
    @Override
    public void handle(SenderMessage message) {
        if (message.getState() == SenderMessageState.SENT ||
                message.getState() == SenderMessageState.DELIVERED_ACKNOWLEDGED) {
            message.applyState(SenderMessageState.HEARD_ACKNOWLEDGED);
            persistAndNotify(message);
        }
    }
}
