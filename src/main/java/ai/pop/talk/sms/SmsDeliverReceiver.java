package ai.pop.talk.sms;

import ai.pop.talk.R;
import ai.pop.talk.app2.EventBus;
import ai.pop.talk.conversation2.ConversationCache;
import ai.pop.talk.model.Contact;
import ai.pop.talk.model.Conversation;
import ai.pop.talk.utils.NotificationHelper;
import ai.pop.talk.utils.PhoneContactHelper;
import ai.pop.talk.widget.smswidget.SmsNotificationBroadcastReceiver;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.Telephony;

/**
 * Hears an arriving SMS (SMS_DELIVER, sent only to the default SMS app, which must store it itself):
 * writes it to the SMS inbox, publishes it as an SmsMessage on the EventBus (the open conversation
 * and the list listen), and posts the SMS notification, whose reply and mark-as-read go to
 * SmsNotificationBroadcastReceiver with the inbox row's id.
 */
public class SmsDeliverReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A long SMS comes as several parts of one message.
        android.telephony.SmsMessage[] parts = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        String address = parts[0].getDisplayOriginatingAddress();
        StringBuilder body = new StringBuilder();
        for (android.telephony.SmsMessage part : parts) {
            body.append(part.getDisplayMessageBody());
        }
        long now = System.currentTimeMillis();

        ContentValues values = new ContentValues();
        values.put(Telephony.Sms.ADDRESS, address);
        values.put(Telephony.Sms.BODY, body.toString());
        values.put(Telephony.Sms.DATE, now);
        values.put(Telephony.Sms.DATE_SENT, parts[0].getTimestampMillis());
        values.put(Telephony.Sms.READ, 0);
        values.put(Telephony.Sms.SEEN, 0);
        Uri stored = context.getContentResolver().insert(Telephony.Sms.Inbox.CONTENT_URI, values);
        String messageId = stored != null ? stored.getLastPathSegment() : null;

        SmsMessage message = new SmsMessage(PhoneContactHelper.parsePhoneNumber(address), now, body.toString(), true, false);
        EventBus.INSTANCE.publish(message);

        // The number's conversation as the list makes it for an SMS thread, so the notification
        // opens it by id.
        Contact contact = PhoneContactHelper.getContactByNumber(context, message.getReceiverId());
        Conversation conversation = ConversationCache.getInstance().getOrCreateConversation(message.getReceiverId(),
                contact.getContactName(), contact.getContactImage(), message.getMessageTime());
        NotificationHelper.buildTextMessageNotification(context, messageId, address, contact.getContactName(), body.toString(),
                BitmapFactory.decodeResource(context.getResources(), R.drawable.profile_default), conversation.getConversationId(),
                new Intent(context, SmsNotificationBroadcastReceiver.class), new Intent(context, SmsNotificationBroadcastReceiver.class),
                NotificationHelper.ChannelType.SMS_MESSAGES, "SmsTextMessage");
    }
}
