/*
 * Applies a successful media retry: MEDIA_FILES_DOWNLOAD_FAILED becomes MEDIA_FILES_DOWNLOADED (7)
 * and the download success is stored through MessageDbUpdater.
 */
package ai.pop.talk.statemachine.receiver;

import ai.pop.talk.conversation2.MessageDbUpdater;
import logging.core.Logger2;

public class MediaFilesDownloadRetryEvent implements ReceiverEvent {
    private static final String TAG = "ai.pop.talk.statemachine.receiver.e";

    @Override
    public void handle(ReceiverMessage message) {
        boolean isValidState = message.getState() == ReceiverMessageState.MEDIA_FILES_DOWNLOAD_FAILED;
        if (isValidState) {
            message.updateState(ReceiverMessageState.MEDIA_FILES_DOWNLOADED);
            MessageDbUpdater.updateAudioDownloadSuccess(message);
        } else if(message.getState() != ReceiverMessageState.DELIVERY_ACKNOWLEDGE_FAILED){
            Logger2.report(new IllegalStateException());
        }
    }
}
