package ai.pop.talk.notification;

import ai.pop.talk.statemachine.receiver.ReceiverMessage;
import ai.pop.talk.utils.NotificationHelper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import timber.log.Timber;

/**
 * Notifies the user of a received message. Each message stored by the receive path (MQTT, push,
 * history) is announced with the local broadcast MESSAGE_EVENT_ACTION, whose extras are the
 * message and the context it came in ("LocalNotification" or "PushNotification"); they are handed
 * to NotificationHelper.showNotification, which leaves out the conversation on screen.
 */
public class MessageNotificationReceiver extends BroadcastReceiver {

    public static final String MESSAGE_EVENT_ACTION = "ai.pop.talk.MESSAGE_EVENT_ACTION";

    private static final MessageNotificationReceiver instance = new MessageNotificationReceiver();

    /**
     * Registers the receiver for the life of the app (from the Application); a second call
     * replaces the first registration.
     */
    public static void register(Context context) {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
        broadcastManager.unregisterReceiver(instance);
        broadcastManager.registerReceiver(instance, new IntentFilter(MESSAGE_EVENT_ACTION));
    }

    /**
     * Runs on the main thread. A failure is logged, so one bad message cannot take the app down.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Parcelable message = intent.getParcelableExtra("message");
        if (!(message instanceof ReceiverMessage)) {
            Timber.w("MESSAGE_EVENT_ACTION without a received message");
            return;
        }
        try {
            NotificationHelper.getInstance().showNotification((ReceiverMessage) message, intent.getStringExtra("context"));
        } catch (Exception e) {
            Timber.e(e, "showNotification failed");
        }
    }
}
