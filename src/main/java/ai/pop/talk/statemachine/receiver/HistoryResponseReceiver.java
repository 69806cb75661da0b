/*
 * Forces a history message to RECEIVED, then runs the base save-and-acknowledge flow. Exceptions
 * are logged rather than rethrown, and the source is reported as HISTORY_RESPONSE.
 */
package ai.pop.talk.statemachine.receiver;

import logging.core.Logger2;

public class HistoryResponseReceiver extends BaseMessageReceiver{
    @Override
    public void handle(ReceiverMessage message) {
        try {
            // The state is set before processReceived, which logs and stores the message with it.
            message.updateState(ReceiverMessageState.RECEIVED);
            processReceived(message);
        } catch (Exception e) {
            Logger2.error(e, "Audio file download retry failed");
        }
    }

    @Override
    public ReceiverType getReceiverType() {
        return ReceiverType.HISTORY_RESPONSE;
    }
}
