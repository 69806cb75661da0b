package ai.pop.talk.broadcasts;

import ai.pop.talk.ConversationDetailsActivity;
import ai.pop.talk.app2.PreferenceKeys;
import ai.pop.talk.preferences.NotificationsPreferencesActivity;
import ai.pop.talk.utils.AnalyticsEvents;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.appscope.prefs.AppContextHolder;

/**
 * Handles the smart-response notification (shown after the app answered a missed call with an
 * SMS): a tap opens the conversation, "Settings" opens the notification settings (where smart
 * responses are switched on or off) and "Got it" acknowledges it, so it is not offered again.
 * Each action is logged and removes the notification, whose tag is the conversation id and whose
 * id travels in the "smartResponseBundle" extra.
 */
public class SmartResponseReceiver extends BroadcastReceiver {

    public static final String ACTION_OPEN = "ai.pop.talk.SMART_RESPONSE_NOTIFICATION";
    public static final String ACTION_SETTINGS = "ai.pop.talk.SMART_RESPONSE_SETTINGS";
    public static final String ACTION_GOT_IT = "ai.pop.talk.GOT_IT";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return;
        }
        Bundle bundle = intent.getBundleExtra("smartResponseBundle");
        String conversationId = bundle == null ? null : bundle.getString("conversationId");
        int notificationId = bundle == null ? 0 : bundle.getInt("notificationId");

        switch (intent.getAction()) {
            case ACTION_OPEN:
                AnalyticsEvents.logSmartResponseNotification("open");
                if (!TextUtils.isEmpty(conversationId)) {
                    Intent open = new Intent(context, ConversationDetailsActivity.class);
                    open.putExtra("conversationId", conversationId);
                    open.putExtra("insightsContext", "SmartResponseNotification");
                    open.putExtra("context", "SmartResponseNotification");
                    open.putExtra("fromNotification", true);
                    open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    context.startActivity(open);
                }
                break;
            case ACTION_SETTINGS:
                AnalyticsEvents.logSmartResponseNotification("settings");
                Intent settings = new Intent(context, NotificationsPreferencesActivity.class);
                settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(settings);
                break;
            case ACTION_GOT_IT:
                AnalyticsEvents.logSmartResponseNotification("gotIt");
                AppContextHolder.put(PreferenceKeys.smartResponseNotificationAccepted, true);
                break;
            default:
                return;
        }
        cancel(context, conversationId, notificationId);
    }

    private static void cancel(Context context, String conversationId, int notificationId) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancel(conversationId, notificationId);
        }
    }
}
