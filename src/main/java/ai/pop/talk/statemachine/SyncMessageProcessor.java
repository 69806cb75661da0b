package ai.pop.talk.statemachine;

import ai.pop.talk.conversation2.MessageDbUpdater;
import ai.pop.talk.database.PopDatabaseHelper;
import ai.pop.talk.model.Message;
import ai.pop.talk.statemachine.receiver.HistoryResponseReceiver;
import ai.pop.talk.statemachine.receiver.ReceiverEventDispatcher;
import ai.pop.talk.statemachine.receiver.ReceiverMessage;
import ai.pop.talk.statemachine.receiver.ReceiverMessageState;
import ai.pop.talk.statemachine.sender.SenderMessage;
import ai.pop.talk.utils.MessageHelper;
import ai.pop.talk.utils.TalkUtils;
import ai.pop.talk.utils.json.JsonUtils;

import java.util.Collections;
import java.util.List;

import timber.log.Timber;

/**
 * Stores the user's full message history on first run (e.g. after a reinstall). Unlike
 * HistoryMessageProcessor it also takes the user's own sent messages and received messages that
 * were already acknowledged or heard on another install:
 * - sent messages are stored with their cloud status, and are not sent again;
 * - received messages still RECEIVED go through the normal receive path (delivery acknowledgement,
 *   storage, media download);
 * - other received messages are stored with their status as is.
 * Messages already stored are skipped. Runs on the calling thread.
 */
public class SyncMessageProcessor {

    public void processMessages(List<Message> messages) {
        PopDatabaseHelper databaseHelper = PopDatabaseHelper.getInstance();
        for (Message message : messages) {
            try {
                if (databaseHelper.getMessageById(message.getMessageId()) != null) {
                    continue;
                }
                if (message.isSent()) {
                    MessageDbUpdater.addSenderMessage(new SenderMessage(message));
                } else if (message.isReceived()) {
                    processReceived(databaseHelper, message);
                } else {
                    Timber.w("History message %s has no sender", message.getMessageId());
                }
            } catch (Exception e) {
                Timber.w(e, "Failed to store history message %s", message.getMessageId());
            }
        }
        MessageHelper.updateBadgeCount();
    }

    private void processReceived(PopDatabaseHelper databaseHelper, Message message) throws Exception {
        // Same conversion as HistoryMessageProcessor, so fields only ReceiverMessage has survive.
        ReceiverMessage receiverMessage =
                JsonUtils.getGson().fromJson(JsonUtils.getGson().toJson(message), ReceiverMessage.class);
        if (receiverMessage.getState() == ReceiverMessageState.RECEIVED) {
            ReceiverEventDispatcher.dispatch(new HistoryResponseReceiver(), receiverMessage);
        } else {
            databaseHelper.saveMessages(Collections.singletonList((Message) receiverMessage));
            TalkUtils.updateConversationForMessage(databaseHelper, receiverMessage);
        }
        TalkUtils.notifyRefreshAll(receiverMessage);
    }
}
