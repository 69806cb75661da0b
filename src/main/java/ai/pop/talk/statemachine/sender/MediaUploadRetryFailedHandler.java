/*
 * Only logs when a retried media upload fails; the message state and stored data are never changed
 * here.
 */
package ai.pop.talk.statemachine.sender;

import ai.pop.talk.utils.NetworkUtils;
import logging.core.Logger2;

public class MediaUploadRetryFailedHandler implements SenderMessageHandler {
    private static final String logTag = "ai.pop.talk.statemachine.sender.e";

    @Override
    public void handle(SenderMessage message) {
        // Taken together, the two tests log for every state except MEDIA_FILES_UPLOAD_FAILED.
        if (message.getState() == SenderMessageState.AWAITING_USER_CONFIRMATION ||
                message.getState() != SenderMessageState.MEDIA_FILES_UPLOAD_FAILED) {
            Logger2.logException(new IllegalStateException());
        }

        // A failure while the network is connected is logged as unexpected.
        if (NetworkUtils.isNetworkConnected()) {
            Logger2.logException(new RuntimeException("MediaFilesUploadRetryFailedEvent occured even when network is available"));
        }
    }
}
