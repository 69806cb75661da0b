package ai.pop.talk;

import ai.pop.talk.amplitude.EventBuilder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Told when the user swipes away one of the app's message notifications (NotificationHelper sets
 * it as the delete intent, with the extras notificationId, type and context). Records the
 * dismissal in analytics, next to the NotificationShown event of the same type and context.
 */
public class NotificationDismissedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        new EventBuilder()
                .setEventName("NotificationDismissed")
                .setEventType(intent.getStringExtra("type"))
                .setContext(intent.getStringExtra("context"))
                .setProperty("notificationId", intent.getIntExtra("notificationId", 0))
                .send();
    }
}
