/*
 * Sends one SMS through the platform SmsManager and reports the result through a SentCallback.
 * send() starts the send, then records the number as a registered user, refreshes user properties
 * and logs an analytics event right away, without waiting for the result. Each send takes a unique
 * id from a process-wide counter. A receiver registered for that send matches the sent broadcast
 * by id, unregisters itself and calls back with true only for RESULT_OK.
 */
package ai.pop.talk.widget.smswidget;

import ai.pop.talk.amplitude.UserPropertiesTracker;
import ai.pop.talk.model.DeliveryMode;
import ai.pop.talk.model.MessageContext;
import ai.pop.talk.model.SendMessageEventProperties;
import ai.pop.talk.utils.AnalyticsEvents;
import ai.pop.talk.utils.MessageHelper;
import ai.pop.talk.utils.UserUtils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.SmsManager;

import java.util.concurrent.atomic.AtomicInteger;

public class SmsSender {

    @FunctionalInterface
    public interface SentCallback {
        void onSmsSent(boolean success);
    }

    private final Context context;
    private final String conversationId;
    private final String number;
    private final String smsText;
    private final MessageContext messageContext;
    /**
     * Key of the extra that carries the send id in the sent broadcast.
     */
    private static final String EXTRA_SEND_ID = "ai.pop.talk.WIDGET_SMS_SEND_ID";
    /**
     * Shared by all instances so ids stay unique in the process; incrementAndGet starts at 1, so
     * the -1 default read in the receiver never matches a real send.
     */
    private static final AtomicInteger NEXT_SEND_ID = new AtomicInteger();
    /**
     * Called from SentReceiver.onReceive, which for a receiver registered without a Handler runs
     * on the main thread.
     */
    private SentCallback sentCallback;

    public SmsSender(Context context, String conversationId, String number, String smsText,
                     MessageContext messageContext, SentCallback sentCallback) {
        this.context = context;
        this.conversationId = conversationId;
        this.number = number;
        this.smsText = smsText;
        this.messageContext = messageContext;
        this.sentCallback = sentCallback;
    }

    private void sendSms() {
        //Get the default instance of the SmsManager
        SmsManager mSmsManager = SmsManager.getDefault();

        // A new receiver is registered for every send and removes itself once the sent broadcast
        // for its own send arrives.
        int sendId = NEXT_SEND_ID.incrementAndGet();
        BroadcastReceiver receiver = new SentReceiver(sendId);
        IntentFilter filter = new IntentFilter("ai.pop.talk.WIDGET_SMS_SENT_ACTION");
        // The receiver is registered before the send starts, so the sent broadcast cannot arrive
        // before anyone listens for it.
        context.registerReceiver(receiver, filter);

        Intent intent = new Intent("ai.pop.talk.WIDGET_SMS_SENT_ACTION");
        intent.putExtra(EXTRA_SEND_ID, sendId);
        // A distinct request code per send gives every send its own PendingIntent.
        PendingIntent sentPI = PendingIntent.getBroadcast(context, sendId, intent, 0);

        // A null service center uses the default one, and a null delivery intent means only the
        // sent status is reported, not delivery.
        mSmsManager.sendTextMessage(
                number,
                null,
                smsText,
                sentPI,
                null);
    }

    public void send() {
        sendSms();

        UserUtils.addRegisteredUser(number);
        UserPropertiesTracker.getInstance().refresh();
        trackSendEvent();
    }

    private final class SentReceiver extends BroadcastReceiver {

        private final int sendId;

        SentReceiver(int sendId) {
            this.sendId = sendId;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null && intent.getAction().equals("ai.pop.talk.WIDGET_SMS_SENT_ACTION")
                    && intent.getIntExtra(EXTRA_SEND_ID, -1) == sendId) {
                // Unregistering before the callback makes each receiver fire at most once.
                context.unregisterReceiver(this);
                int resultCode = getResultCode();
                // Any result other than RESULT_OK, such as an SmsManager error code, reports
                // false.
                sentCallback.onSmsSent(resultCode == Activity.RESULT_OK);
            }
        }
    }

    /**
     * Logs an SMS-mode send event carrying this sender's message context and conversation id with
     * a freshly generated message id; the other properties are fixed.
     */
    private void trackSendEvent() {
        final SendMessageEventProperties eventProperties =
                new SendMessageEventProperties(
                        false,
                        true,
                        false,
                        false,
                        false,
                        null,
                        0,
                        0,
                        messageContext,
                        conversationId,
                        MessageHelper.generateMessageId(),
                        null,
                        null,
                        null,
                        false,
                        false,
                        false,
                        false,
                        null,
                        DeliveryMode.SMS.getDeliveryMode());

        AnalyticsEvents.logSendMessage(eventProperties);
    }
}
