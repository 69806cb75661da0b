/*
 * Records a completed media download: RECEIVED becomes MEDIA_FILES_DOWNLOADED and the success is
 * stored. Any other state is reported and left unchanged.
 */
package ai.pop.talk.statemachine.receiver;

import ai.pop.talk.conversation2.MessageDbUpdater;
import ai.pop.talk.foreground.ApplicationObserver;
import ai.pop.talk.utils.TalkUtils;
import ai.pop.talk.utils.UiUtils;
import logging.core.Logger2;

public class MediaFilesDownloadedEvent implements ReceiverEvent {
    private static final String TAG = "ai.pop.talk.statemachine.receiver.f";

    @Override
    public void handle(ReceiverMessage message) {
        if (message.getState() == ReceiverMessageState.RECEIVED) {
            message.updateState(ReceiverMessageState.MEDIA_FILES_DOWNLOADED);
            MessageDbUpdater.updateAudioDownloadSuccess(message);

            // The widget is shown only for audio messages while the app is in the background and
            // the keyguard is not locked; a locked screen or foreground app skips it.
            if (message.isAudioMessage() && ApplicationObserver.ForegroundState2.isBackground() && !UiUtils.isKeyguardLocked()) {
                TalkUtils.showHomeScreenWidget();
            }
        } else {
            Logger2.report(new IllegalStateException());
        }
    }
}
