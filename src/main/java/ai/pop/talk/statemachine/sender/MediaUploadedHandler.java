/*
 * Completes a media upload for a message that was just created or whose earlier upload failed: it
 * moves to MEDIA_FILES_UPLOADED, the status is written to the database and the message is sent.
 */
package ai.pop.talk.statemachine.sender;

import ai.pop.talk.conversation2.MessageDbUpdater;
import ai.pop.talk.utils.MessageHelper;
import logging.core.Logger2;

public class MediaUploadedHandler implements SenderMessageHandler {
    private static final String logTag = "ai.pop.talk.statemachine.sender.f";

    @Override
    public void handle(SenderMessage message) {
        // A retry after MEDIA_FILES_UPLOAD_FAILED and a first upload from CREATED take the same
        // steps.
        if (message.getState() == SenderMessageState.MEDIA_FILES_UPLOAD_FAILED) {
            message.applyState(SenderMessageState.MEDIA_FILES_UPLOADED);
            MessageDbUpdater.updateMessageStatus(message.getState().getValue(), message.getMessageId());
            MessageHelper.sendMessage(message);
        } else if (message.getState() == SenderMessageState.CREATED) {
            message.applyState(SenderMessageState.MEDIA_FILES_UPLOADED);
            MessageDbUpdater.updateMessageStatus(message.getState().getValue(), message.getMessageId());
            MessageHelper.sendMessage(message);
        } else {
            // Any other state is only logged, and the message is neither stored nor sent.
            Logger2.logException(new IllegalStateException());
        }
    }
}
