/*
 * Moves a confirmed or freshly created sender message to MEDIA_FILES_UPLOADED, stores the new
 * status and sends it when it has attachments.
 */
package ai.pop.talk.statemachine.sender;

import ai.pop.talk.conversation2.MessageDbUpdater;
import ai.pop.talk.utils.MessageHelper;
import logging.core.Logger2;

public class ConfirmedMediaUploadedHandler implements SenderMessageHandler {
    private static final String logTag = "ai.pop.talk.statemachine.sender.g";

    @Override
    public void handle(SenderMessage message) {
        // A message with no database row is dropped silently, so nothing is stored or sent for it.
        if (!MessageDbUpdater.hasMessage(message.getMessageId())) {
            return;
        }

        if (message.getState() == SenderMessageState.AWAITING_USER_CONFIRMATION ||
                message.getState() == SenderMessageState.CREATED) {
            message.applyState(SenderMessageState.MEDIA_FILES_UPLOADED);
            MessageDbUpdater.updateMessageStatus(message.getState().getValue(), message.getMessageId());

            // Without attachments only a log line is written, and nothing is sent from here.
            if (message.hasAttachments()) {
                MessageHelper.sendMessage(message);
            } else {
                Logger2.logMessage( "For audio file send is initiated after user confirmation");
            }
        } else {
            Logger2.logException(new IllegalStateException());
        }
    }
}
