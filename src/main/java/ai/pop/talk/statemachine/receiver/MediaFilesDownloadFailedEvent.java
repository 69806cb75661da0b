/*
 * Records a failed media download: RECEIVED moves to MEDIA_FILES_DOWNLOAD_FAILED (-7) and is
 * stored. Any other state is left unchanged and only debug-logged, not reported.
 */
package ai.pop.talk.statemachine.receiver;

import ai.pop.talk.conversation2.MessageDbUpdater;
import ai.pop.talk.utils.NetworkUtils;
import logging.core.Logger2;

public class MediaFilesDownloadFailedEvent implements ReceiverEvent {
    private static final String TAG = "ai.pop.talk.statemachine.receiver.c";

    @Override
    public void handle(ReceiverMessage message) {
        if (message.getState() == ReceiverMessageState.RECEIVED) {
            message.updateState(ReceiverMessageState.MEDIA_FILES_DOWNLOAD_FAILED);
            MessageDbUpdater.updateMessageStatus(message.getState().getValue(), message.getMessageId());
        } else {
            Logger2.debug(new IllegalStateException());
        }

        // This runs whatever the state, noting failures that occurred while a network connection
        // was available.
        if (NetworkUtils.isNetworkConnected()) {
            Logger2.debug("MediaFilesDownloadFailedEvent occured even when network is available");
        }
    }
}
