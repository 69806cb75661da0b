/*
 * Replays a batch of history messages on one background task. Each Message is copied into a
 * ReceiverMessage with a Gson round trip. Only messages already in RECEIVED are handled; others
 * are reported. The badge is refreshed once at the end. handle overrides the parent's, so it skips
 * the parent's reset to RECEIVED and adds a refresh and a local broadcast.
 */
package ai.pop.talk.statemachine.receiver;

import ai.pop.talk.app2.TaskRunner;
import ai.pop.talk.model.Message;
import ai.pop.talk.utils.TalkUtils;
import ai.pop.talk.utils.json.JsonUtils;
import logging.core.Logger2;

import java.util.List;

public class HistoryMessageProcessor extends HistoryResponseReceiver {

    public void processHistory(List<Message> messageList) {
        TaskRunner.runTask("HistoryMessagesProcessingEvent", () -> processMessages(messageList));
    }

    private void processMessages(List messages) {
        for (Message message : ((List<Message>) messages)) {
            // The shared Gson instance serializes the Message and then deserializes that JSON as a
            // ReceiverMessage.
            ReceiverMessage rm = JsonUtils.getGson().fromJson(JsonUtils.getGson().toJson(message), ReceiverMessage.class);

            if (rm.getState() == ReceiverMessageState.RECEIVED) {
                handle(rm);
            } else {
                Logger2.report(new RuntimeException("HistoryMessagesProcessingEvent, need to handle this case"));
            }
        }

        // Runs once after the loop rather than once per message.
        refreshBadge();
    }

    @Override
    public void handle(ReceiverMessage message) {
        // Exceptions are reported and swallowed per message, so one bad message does not stop the
        // rest of the batch.
        try {
            processReceived(message);
            TalkUtils.notifyRefreshAll(message);
            sendLocalBroadcast(message, "LocalNotification");
        } catch (Exception e) {
            Logger2.report(new RuntimeException("HistoryMessagesProcessingEvent", e));
        }
    }
}
