package ai.pop.talk.notification;

import ai.pop.talk.app2.TaskRunner;
import ai.pop.talk.conversation2.ConversationCache;
import ai.pop.talk.conversation2.MessageDbUpdater;
import ai.pop.talk.database.PopDatabaseHelper;
import ai.pop.talk.model.Conversation;
import ai.pop.talk.model.Message;
import ai.pop.talk.model.MessageContext;
import ai.pop.talk.model.MessageProcessingStatus;
import ai.pop.talk.statemachine.sender.SenderMessage;
import ai.pop.talk.utils.AnalyticsEvents;
import ai.pop.talk.utils.MessageHelper;
import ai.pop.talk.utils.TalkUtils;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.RemoteInput;
import android.text.TextUtils;

import com.klinker.android.send_message.Settings;
import com.klinker.android.send_message.Transaction;

/**
 * Handles the buttons of the notification shown for a text message from another app user
 * (NotificationHelper posts it with the tag "PopTextMessage"). A reply goes back into the
 * conversation as an app message when the conversation is reachable, otherwise as an SMS to the
 * sender's number. Replying or marking as read marks the message read (heard), which also tells the
 * sender's device, and removes the notification.
 */
public class PopTextMessageNotificationReceiver extends NotificationActionReceiver {

    /** The tag NotificationHelper posts these notifications under. */
    private static final String NOTIFICATION_TAG = "PopTextMessage";

    @Override
    protected void handleReply(Context context, Intent intent) {
        Bundle results = RemoteInput.getResultsFromIntent(intent);
        CharSequence reply = results == null ? null : results.getCharSequence("KEY_REPLY");
        // Without reply text nothing happens: the notification stays for another try.
        if (reply == null || TextUtils.isEmpty(reply.toString().trim())) {
            return;
        }
        final String text = reply.toString();
        final String conversationId = intent.getStringExtra("ARG_CONVERSATION_ID");
        final String messageId = intent.getStringExtra("ARG_MESSAGE_ID");
        final String phoneNumber = intent.getStringExtra("ARG_PHONE_NUMBER");
        final Context appContext = context.getApplicationContext();

        final PendingResult pending = goAsync();
        TaskRunner.execute("reply to pop text message", () -> {
            try {
                Conversation conversation = TextUtils.isEmpty(conversationId)
                        ? null : ConversationCache.getInstance().getConversation(conversationId);
                if (conversation != null && TalkUtils.isConversationReachable(conversation)) {
                    SenderMessage message = MessageHelper.createAwaitingMessage(conversation, text);
                    message.setMessageProcessingStatus(MessageProcessingStatus.WAITING);
                    message.setMessageContext(MessageContext.APP);
                    // Stored before it is handed to the sender, as the conversation screen does.
                    MessageDbUpdater.addSenderMessage(message);
                    MessageHelper.sendMessage(message);
                } else if (!TextUtils.isEmpty(phoneNumber)) {
                    new Transaction(appContext, new Settings())
                            .sendNewMessage(new com.klinker.android.send_message.Message(text, phoneNumber), 0L);
                }
                markRead(conversationId, messageId);
                AnalyticsEvents.logNotificationReply(messageId, conversationId);
            } finally {
                pending.finish();
            }
        });
        cancelNotification(context, intent);
    }

    @Override
    protected void handleMarkAsRead(Context context, Intent intent) {
        final String conversationId = intent.getStringExtra("ARG_CONVERSATION_ID");
        final String messageId = intent.getStringExtra("ARG_MESSAGE_ID");

        final PendingResult pending = goAsync();
        TaskRunner.execute("mark pop text message read", () -> {
            try {
                markRead(conversationId, messageId);
                AnalyticsEvents.logNotificationMarkAsRead(messageId, conversationId);
            } finally {
                pending.finish();
            }
        });
        cancelNotification(context, intent);
    }

    /**
     * A text message counts as read once it is heard; markMessageHeard skips messages already heard.
     */
    private static void markRead(String conversationId, String messageId) {
        if (TextUtils.isEmpty(messageId)) {
            return;
        }
        Message message = PopDatabaseHelper.getInstance().getMessageById(messageId);
        if (message == null) {
            return;
        }
        String id = TextUtils.isEmpty(conversationId) ? message.getConversationId() : conversationId;
        Conversation conversation = ConversationCache.getInstance().getConversation(id);
        if (conversation != null) {
            TalkUtils.markMessageHeard(message, conversation);
        }
    }

    /**
     * The tag and id must be those the notification was posted with; a missing id falls back to 0.
     */
    private static void cancelNotification(Context context, Intent intent) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(NOTIFICATION_TAG, intent.getIntExtra("ARG_NOTIFICATION_ID", 0));
        }
    }
}
