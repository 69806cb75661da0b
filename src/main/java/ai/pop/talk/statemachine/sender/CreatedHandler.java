/*
 * Marks a message CREATED before inserting it as a sender message, so the stored row starts in
 * that state.
 */
package ai.pop.talk.statemachine.sender;

import ai.pop.talk.conversation2.MessageDbUpdater;

public class CreatedHandler implements SenderMessageHandler {
    @Override
    public void handle(SenderMessage message) {
        message.applyState(SenderMessageState.CREATED);
        MessageDbUpdater.addSenderMessage(message);
    }
}
