/*
 * Records a failed media upload for a message still awaiting confirmation or just created: the
 * state becomes MEDIA_FILES_UPLOAD_FAILED, the processing status is stored and an analytics event
 * is logged.
 */
package ai.pop.talk.statemachine.sender;

import ai.pop.talk.conversation2.MessageDbUpdater;
import ai.pop.talk.utils.AnalyticsEvents;
import ai.pop.talk.utils.NetworkUtils;
import logging.core.Logger2;

public class MediaUploadFailedHandler implements SenderMessageHandler {
    private static final String logTag = "ai.pop.talk.statemachine.sender.d";

    @Override
    public void handle(SenderMessage message) {
        if (message.getState() == SenderMessageState.AWAITING_USER_CONFIRMATION ||
                message.getState() == SenderMessageState.CREATED) {
            message.applyState(SenderMessageState.MEDIA_FILES_UPLOAD_FAILED);
            MessageDbUpdater.updateMessageProcessingStatus(message);
            AnalyticsEvents.logMediaFilesUploadFailed(message);
        } else {
            // From any other state nothing changes, and the exception is only logged.
            Logger2.logException(new IllegalStateException());
        }

        // This check runs whatever the state was; a failure while connected is logged as
        // unexpected.
        if (NetworkUtils.isNetworkConnected()) {
            Logger2.logException(new RuntimeException("MediaFilesUploadFailedEvent occured even when network is available"));
        }
    }
}
