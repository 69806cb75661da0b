package ai.pop.talk.notification;

import ai.pop.talk.R;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.util.List;

/**
 * Fluent builder for the app's message notifications. The content part (icons, sound, title,
 * text, time) comes first; behavior() and actions() only mark where the behavior part (defaults,
 * identifier, tap intent) and the actions part (dismiss intent) begin. A style, inboxStyle() or
 * messagingStyle(), finishes the chain with show(tag, id), which posts the notification.
 * <p>
 * The tap intent opens an activity and the dismiss intent is a broadcast; both are PendingIntents
 * with the identifier as request code. The notification goes to the channel named by its tag (the
 * conversation id, as NotificationHelper's other message notifications do).
 */
public class NotificationBuilder {

    private final Context context;
    private int smallIcon;
    private Uri sound;
    private CharSequence title;
    private CharSequence message;
    private Bitmap largeIcon;
    private long when;
    private boolean showWhen;
    private int defaults;
    private int identifier;
    private Intent clickIntent;
    private Intent dismissIntent;

    private NotificationBuilder(Context context) {
        this.context = context;
    }

    public static NotificationBuilder with(Context context) {
        return new NotificationBuilder(context.getApplicationContext() != null ? context.getApplicationContext() : context);
    }

    public NotificationBuilder smallIcon(int smallIcon) {
        this.smallIcon = smallIcon;
        return this;
    }

    public NotificationBuilder sound(Uri sound) {
        this.sound = sound;
        return this;
    }

    public NotificationBuilder title(CharSequence title) {
        this.title = title;
        return this;
    }

    public NotificationBuilder message(CharSequence message) {
        this.message = message;
        return this;
    }

    public NotificationBuilder largeIcon(Bitmap largeIcon) {
        this.largeIcon = largeIcon;
        return this;
    }

    public NotificationBuilder when(long when, boolean showWhen) {
        this.when = when;
        this.showWhen = showWhen;
        return this;
    }

    /** Start of the behavior part. */
    public NotificationBuilder behavior() {
        return this;
    }

    /** Notification.DEFAULT_* flags; 0 for none. */
    public NotificationBuilder defaults(int defaults) {
        this.defaults = defaults;
        return this;
    }

    /** Request code of the notification's PendingIntents. */
    public NotificationBuilder identifier(int identifier) {
        this.identifier = identifier;
        return this;
    }

    public NotificationBuilder clickIntent(Intent clickIntent) {
        this.clickIntent = clickIntent;
        return this;
    }

    /** Start of the actions part. */
    public NotificationBuilder actions() {
        return this;
    }

    public NotificationBuilder dismissIntent(Intent dismissIntent) {
        this.dismissIntent = dismissIntent;
        return this;
    }

    public InboxStyle inboxStyle() {
        return new InboxStyle(this);
    }

    /** A chat-like list of messages; userDisplayName names the device's user. */
    public MessagingStyle messagingStyle(CharSequence userDisplayName) {
        return new MessagingStyle(this, userDisplayName);
    }

    private NotificationCompat.Builder buildBase(String channelId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // An existing channel keeps its settings; only a new one takes the sound given here.
            if (manager != null && manager.getNotificationChannel(channelId) == null) {
                NotificationChannel channel = new NotificationChannel(channelId,
                        context.getString(R.string.notification_channel_name_messages),
                        NotificationManager.IMPORTANCE_HIGH);
                channel.enableLights(true);
                channel.setShowBadge(true);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                channel.setSound(sound, sound == null ? null : new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build());
                manager.createNotificationChannel(channel);
            }
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(smallIcon)
                .setContentTitle(title)
                .setContentText(message)
                .setLargeIcon(largeIcon)
                .setDefaults(defaults)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setAutoCancel(true);
        if (sound != null) {
            builder.setSound(sound);
        }
        if (when > 0) {
            builder.setWhen(when);
        }
        builder.setShowWhen(showWhen);
        if (clickIntent != null) {
            builder.setContentIntent(PendingIntent.getActivity(context, identifier, clickIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        if (dismissIntent != null) {
            builder.setDeleteIntent(PendingIntent.getBroadcast(context, identifier, dismissIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return builder;
    }

    private void post(String tag, int id, NotificationCompat.Builder builder) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.notify(tag, id, builder.build());
        }
    }

    /** Expanded view: a title, a summary line and one line per entry. */
    public static final class InboxStyle {
        private final NotificationBuilder parent;
        private CharSequence title;
        private CharSequence summary;
        private List<CharSequence> lines;

        private InboxStyle(NotificationBuilder parent) {
            this.parent = parent;
        }

        public InboxStyle title(CharSequence title) {
            this.title = title;
            return this;
        }

        public InboxStyle summary(CharSequence summary) {
            this.summary = summary;
            return this;
        }

        public InboxStyle lines(List<CharSequence> lines) {
            this.lines = lines;
            return this;
        }

        /** Posts the notification under tag and id; a later one with the same pair replaces it. */
        public void show(String tag, int id) {
            NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle()
                    .setBigContentTitle(title)
                    .setSummaryText(summary);
            if (lines != null) {
                for (CharSequence line : lines) {
                    style.addLine(line);
                }
            }
            NotificationCompat.Builder builder = parent.buildBase(tag);
            builder.setStyle(style);
            parent.post(tag, id, builder);
        }
    }

    /** Expanded view: the messages with their senders, under a conversation title. */
    public static final class MessagingStyle {
        private final NotificationBuilder parent;
        private final CharSequence userDisplayName;
        private List<NotificationCompat.MessagingStyle.Message> messages;
        private CharSequence conversationTitle;

        private MessagingStyle(NotificationBuilder parent, CharSequence userDisplayName) {
            this.parent = parent;
            this.userDisplayName = userDisplayName;
        }

        public MessagingStyle messages(List<NotificationCompat.MessagingStyle.Message> messages) {
            this.messages = messages;
            return this;
        }

        public MessagingStyle conversationTitle(CharSequence conversationTitle) {
            this.conversationTitle = conversationTitle;
            return this;
        }

        /** Posts the notification under tag and id; a later one with the same pair replaces it. */
        public void show(String tag, int id) {
            NotificationCompat.MessagingStyle style =
                    new NotificationCompat.MessagingStyle(userDisplayName == null ? "" : userDisplayName)
                            .setConversationTitle(conversationTitle);
            if (messages != null) {
                for (NotificationCompat.MessagingStyle.Message message : messages) {
                    style.addMessage(message);
                }
            }
            NotificationCompat.Builder builder = parent.buildBase(tag);
            builder.setStyle(style);
            parent.post(tag, id, builder);
        }
    }
}
