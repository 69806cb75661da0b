/*
 * Handles the reply and mark-as-read buttons of SMS notifications; dispatchAction routes on the
 * intent's action. An inline reply is sent through the app's own message pipeline when the
 * conversation is in ConversationCache and reachable, and as a plain SMS otherwise. Both actions
 * then mark the SMS read by id, log an analytics event, refresh the conversation and cancel the
 * notification. Every value comes from intent extras: phone number, conversation id, message id
 * and notification id.
 */
package ai.pop.talk.widget.smswidget;

import ai.pop.talk.app2.TaskRunner;
import ai.pop.talk.conversation2.ConversationCache;
import ai.pop.talk.conversation2.MessageDbUpdater;
import ai.pop.talk.model.Conversation;
import ai.pop.talk.model.MessageContext;
import ai.pop.talk.model.MessageProcessingStatus;
import ai.pop.talk.notification.NotificationActionReceiver;
import ai.pop.talk.sms.SmsMessageQuery;
import ai.pop.talk.statemachine.sender.SenderMessage;
import ai.pop.talk.utils.AnalyticsEvents;
import ai.pop.talk.utils.ConversationBroadcaster;
import ai.pop.talk.utils.MessageHelper;
import ai.pop.talk.utils.TalkUtils;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.RemoteInput;
import android.text.TextUtils;

import com.klinker.android.send_message.Message;
import com.klinker.android.send_message.Settings;
import com.klinker.android.send_message.Transaction;

public class SmsNotificationBroadcastReceiver extends NotificationActionReceiver {

    @Override
    protected void handleReply(Context context, Intent intent) {
        String phoneNumber = intent.getStringExtra("ARG_PHONE_NUMBER");

        // The result bundle is null when the intent carries no inline-reply input, and then
        // nothing happens: the message is not marked read and the notification stays.
        Bundle replyBundle = RemoteInput.getResultsFromIntent(intent);
        if (replyBundle != null) {
            CharSequence reply = replyBundle.getCharSequence("KEY_REPLY");
            if (reply != null) {
                String smsText = reply.toString();
                String conversationId = intent.getStringExtra("ARG_CONVERSATION_ID");

                if (!TextUtils.isEmpty(conversationId)) {
                    Conversation conversation = ConversationCache.getInstance().getConversation(conversationId);
                    // A conversation missing from the cache or not reachable falls back to a plain
                    // SMS to the phone number, as does an empty conversation id further down.
                    if (conversation != null && TalkUtils.isConversationReachable(conversation)) {
                        SenderMessage message = MessageHelper.createAwaitingMessage(conversation, smsText);
                        // The message is marked WAITING with the APP context before it is queued,
                        // so the sender treats it as a pending in-app message.
                        message.setMessageProcessingStatus(MessageProcessingStatus.WAITING);
                        message.setMessageContext(MessageContext.APP);

                        // sendMessage runs on TaskRunner, so the receiver does not wait for the
                        // database write or the send.
                        TaskRunner.execute("sent pop text message", () -> sendMessage(message));
                    } else {
                        sendSmsReply(context, phoneNumber, smsText);
                    }
                } else {
                    sendSmsReply(context, phoneNumber, smsText);
                }

                String messageId = intent.getStringExtra("ARG_MESSAGE_ID");
                SmsMessageQuery.markReadById(context, messageId);

                AnalyticsEvents.logNotificationReply(messageId, conversationId);

                markConversationRead(conversationId);

                // Dismiss the notification
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // The tag and id must match those used when the notification was posted; a missing
                // id extra defaults to 0.
                notificationManager.cancel("SmsTextMessage", intent.getIntExtra("ARG_NOTIFICATION_ID", 0));
            }
        }
    }

    /**
     * The message is written to the database before it is handed to MessageHelper for sending.
     */
    private static void sendMessage(SenderMessage message) {
        MessageDbUpdater.addSenderMessage(message);
        MessageHelper.sendMessage(message);
    }

    @Override
    protected void handleMarkAsRead(Context context, Intent intent) {
        String messageId = intent.getStringExtra("ARG_MESSAGE_ID");
        String conversationId = intent.getStringExtra("ARG_CONVERSATION_ID");

        SmsMessageQuery.markReadById(context, messageId);
        AnalyticsEvents.logNotificationMarkAsRead(messageId, conversationId);

        markConversationRead(conversationId);

        // Dismiss the notification
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel("SmsTextMessage", intent.getIntExtra("ARG_NOTIFICATION_ID", 0));
    }

    protected void sendSmsReply(Context context, String phoneNumber, String smsText) {
        Settings settings = new Settings();
        Transaction transaction = new Transaction(context, settings);
        Message message = new Message(smsText, phoneNumber);
        transaction.sendNewMessage(message, 0L);
    }

    @Override
    protected void dispatchAction(Context context, Intent intent) {
        // Any action other than the two below falls through and does nothing.
        switch (intent.getAction()) {
            case "ACTION_REPLY_TO":
                handleReply(context, intent);
                break;
            case "ACTION_MARK_AS_READ":
                handleMarkAsRead(context, intent);
                break;
        }
    }

    /**
     * With a cached conversation, its read state is updated and only that conversation is
     * refreshed; an empty id or a cache miss sends the general refresh broadcast instead.
     */
    private void markConversationRead(String conversationId) {
        if (!TextUtils.isEmpty(conversationId)) {
            Conversation conversation = ConversationCache.getInstance().getConversation(conversationId);
            if (conversation != null) {
                conversation.onSmsMessageRead();
                ConversationBroadcaster.sendConversationRefresh(conversation, null);
            } else {
                TalkUtils.sendRefreshBroadcast();
            }
        } else {
            TalkUtils.sendRefreshBroadcast();
        }
    }
}
