/*
 * Receives a message from a push notification, following the same steps as the MQTT receiver: set
 * RECEIVED, process, refresh the badge and views, then broadcast, tagged "PushNotification".
 */
package ai.pop.talk.statemachine.receiver;

import ai.pop.talk.app2.TaskRunner;
import ai.pop.talk.utils.TalkUtils;
import logging.core.Logger2;

public class PushNotificationReceiver extends BaseMessageReceiver {

    @Override
    public void handle(ReceiverMessage message) {
        TaskRunner.runTask("PushNotificationMessageReceivedEvent", () -> scheduleAudioDownload(message));
    }

    private void scheduleAudioDownload(ReceiverMessage message) {
        try {
            message.updateState(ReceiverMessageState.RECEIVED);
            processReceived(message);
            refreshBadge();
            TalkUtils.notifyRefreshAll(message);
            // The "PushNotification" key lets broadcast listeners tell this source apart from the
            // "LocalNotification" used by the other receivers.
            sendLocalBroadcast(message, "PushNotification");
        } catch (Exception e) {
            Logger2.error(e, "PushNotificationMessageReceivedEvent");
        }
    }

    @Override
    public ReceiverType getReceiverType() {
        return ReceiverType.PUSH_NOTIFICATION;
    }
}
