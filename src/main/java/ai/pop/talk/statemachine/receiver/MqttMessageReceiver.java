/*
 * Receives a message over MQTT. On a background task it sets RECEIVED, runs processReceived,
 * refreshes the badge, refreshes all views and sends a local broadcast tagged "LocalNotification".
 */
package ai.pop.talk.statemachine.receiver;

import ai.pop.talk.app2.TaskRunner;
import ai.pop.talk.utils.TalkUtils;
import logging.core.Logger2;

public class MqttMessageReceiver extends BaseMessageReceiver {
    
    @Override
    public void handle(ReceiverMessage message) {
        // handle returns immediately; all the work and its error logging happen on the task.
        TaskRunner.runTask("MqttMsgReceivedEvent", () -> scheduleAudioDownload(message));
    }

    private void scheduleAudioDownload(ReceiverMessage message) {
        try {
            // The state is set first, so processReceived logs and stores RECEIVED.
            message.updateState(ReceiverMessageState.RECEIVED);
            processReceived(message);
            refreshBadge();
            TalkUtils.notifyRefreshAll(message);
            sendLocalBroadcast(message, "LocalNotification");
        } catch (Exception e) {
            Logger2.error(e, "MqttMsgReceivedEvent ");
        }
    }

    @Override
    public ReceiverType getReceiverType() {
        return ReceiverType.MQTT;
    }
}
