package ai.pop.talk.statemachine;

import ai.pop.talk.app2.EventBus;
import ai.pop.talk.conversation2.ConversationCache;
import ai.pop.talk.database.AudioFileManager;
import ai.pop.talk.database.PopDatabaseHelper;
import ai.pop.talk.model.Conversation;
import ai.pop.talk.model.DeletedMessage;
import ai.pop.talk.statemachine.receiver.ReceiverEvent;
import ai.pop.talk.statemachine.receiver.ReceiverMessage;
import ai.pop.talk.statemachine.receiver.ReceiverMessageState;
import ai.pop.talk.utils.MessageHelper;

import timber.log.Timber;

/**
 * Applies a sender's deletion (status DELETED) to a received message. A message the user had not
 * heard yet is removed for good; a heard one keeps its row with status DELETED, so the thread shows
 * it as deleted. Either way its downloaded audio is removed and a DeletedMessage is published on
 * the EventBus for the open screens.
 */
public class ReceiverMessageHandler implements ReceiverEvent {

    @Override
    public void handle(ReceiverMessage message) {
        if (message.getState() == ReceiverMessageState.DELETED) {
            Timber.d("Message %s is already deleted", message.getMessageId());
            return;
        }
        // Read before the state changes: once DELETED, the message no longer counts as heard.
        boolean permanentlyDeleted = !message.isHeard();
        message.updateState(ReceiverMessageState.DELETED);

        PopDatabaseHelper databaseHelper = PopDatabaseHelper.getInstance();
        if (permanentlyDeleted) {
            databaseHelper.deleteMessage(message);
            Conversation conversation = ConversationCache.getInstance().getConversation(message.getConversationId());
            if (conversation != null) {
                // It was counted as unheard.
                conversation.onPopMessageRead();
            }
        } else {
            databaseHelper.updateMessageStatus(message.getState().getValue(), message.getMessageId());
        }

        try {
            AudioFileManager.getInstance().deleteDownload(message);
        } catch (Exception e) {
            Timber.w(e, "Could not delete the audio of deleted message %s", message.getMessageId());
        }
        MessageHelper.updateBadgeCount();
        EventBus.INSTANCE.publish(new DeletedMessage(message, permanentlyDeleted));
    }
}
