package ai.pop.talk.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Base of the receivers behind a text-message notification's buttons: "Reply" (ACTION_REPLY_TO,
 * the typed text in the RemoteInput results under "KEY_REPLY") and "Mark as read"
 * (ACTION_MARK_AS_READ). Both carry ARG_CONVERSATION_ID, ARG_MESSAGE_ID and ARG_NOTIFICATION_ID;
 * the reply also carries ARG_PHONE_NUMBER.
 */
public abstract class NotificationActionReceiver extends BroadcastReceiver {

    public static final String ACTION_REPLY_TO = "ACTION_REPLY_TO";
    public static final String ACTION_MARK_AS_READ = "ACTION_MARK_AS_READ";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast without an action is not one of ours.
        if (intent == null || intent.getAction() == null) {
            return;
        }
        dispatchAction(context, intent);
    }

    /**
     * Routes the two notification actions to their handlers; any other action is ignored.
     */
    protected void dispatchAction(Context context, Intent intent) {
        switch (intent.getAction()) {
            case ACTION_REPLY_TO:
                handleReply(context, intent);
                break;
            case ACTION_MARK_AS_READ:
                handleMarkAsRead(context, intent);
                break;
            default:
                break;
        }
    }

    protected abstract void handleReply(Context context, Intent intent);

    protected abstract void handleMarkAsRead(Context context, Intent intent);
}
