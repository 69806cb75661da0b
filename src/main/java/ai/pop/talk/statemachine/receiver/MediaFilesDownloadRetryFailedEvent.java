/*
 * Handles a failed media retry without changing state. It reports a message that is not
 * MEDIA_FILES_DOWNLOAD_FAILED and warns if a network connection was available.
 */
package ai.pop.talk.statemachine.receiver;

import ai.pop.talk.utils.NetworkUtils;
import logging.core.Logger2;

public class MediaFilesDownloadRetryFailedEvent implements ReceiverEvent {
    private static final String TAG = "ai.pop.talk.statemachine.receiver.d";

    @Override
    public void handle(ReceiverMessage message) {
        if (message.getState() != ReceiverMessageState.MEDIA_FILES_DOWNLOAD_FAILED) {
            Logger2.report(new IllegalStateException());
        }

        // This runs even after a state report, since the first check does not return.
        if (NetworkUtils.isNetworkConnected()) {
            Logger2.warn("MediaFilesDownloadRetryFailedEvent occured even when network is available. For the message");
        }
    }
}
