/*
 * Applies a delivery acknowledgement to a message that is uploaded, send-initiated or sent, then
 * persists and broadcasts it; any other state is ignored without logging.
 */
package ai.pop.talk.statemachine.sender;

public class DeliveredAckEvent extends StatusHandlerBase {
    @Override
    public void handle(SenderMessage message) {
        if (message.getState() == SenderMessageState.MEDIA_FILES_UPLOADED ||
                message.getState() == SenderMessageState.SENT ||
                message.getState() == SenderMessageState.SEND_INITIATED) {
            message.applyState(SenderMessageState.DELIVERED_ACKNOWLEDGED);
            persistAndNotify(message);
        }
    }
}
