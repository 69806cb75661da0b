/*
 * Builds and posts the app's message notifications: per-conversation message alerts with a group
 * summary, transcribed audio alerts in inbox or messaging style, text message alerts with reply
 * and mark-as-read actions, invitee alerts and smart response prompts. A single instance, reached
 * through getInstance, holds the application context and the NotificationManager. The message and
 * smart response entry points first load the conversation's circular profile picture with Glide,
 * fall back to a default drawable, and then hand the bitmap to a builder method.
 * createChannelBuilder creates a channel keyed by the conversation id on Android O and later and
 * does the setup that several builders share. A shared counter seeded with the current time in
 * seconds supplies PendingIntent request codes and most notification ids; per-conversation message
 * alerts instead use the conversation id as tag and 3000 as id, so each new alert replaces the
 * last one.
 */
package ai.pop.talk.utils;

import ai.pop.talk.ConversationDetailsActivity;
import ai.pop.talk.MainActivity;
import ai.pop.talk.NotificationDismissedReceiver;
import ai.pop.talk.R;
import ai.pop.talk.amplitude.EventBuilder;
import ai.pop.talk.app2.AppGlobals;
import ai.pop.talk.broadcasts.SmartResponseReceiver;
import ai.pop.talk.conversation2.ConversationCache;
import ai.pop.talk.customglide.DownloadKey;
import ai.pop.talk.database.PopDatabaseHelper;
import ai.pop.talk.model.Conversation;
import ai.pop.talk.model.Message;
import ai.pop.talk.model.MessageType;
import ai.pop.talk.model.TranscriptedData;
import ai.pop.talk.notification.NotificationBuilder;
import ai.pop.talk.notification.PopTextMessageNotificationReceiver;
import ai.pop.talk.statemachine.receiver.ReceiverMessage;
import com.appscope.prefs.AppContextHolder;
import logging.core.Logger2;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.RemoteInput;
import android.text.TextUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.transition.Transition;

import org.apache.commons.io.FilenameUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The only instance is created when the class loads, so every field initializer and the
 * constructor run then.
 */
public class NotificationHelper {
    /**
     * Individual message notifications and the summary notification both use this group, so
     * Android 7.0 and later bundle them under the summary.
     */
    private final String groupKey = "groupNotificationId";
    private NotificationManager notificationManager;
    /**
     * Created eagerly when the class is first touched, so AppContextHolder must already hold a
     * context by then; the constructor and the ringtoneUri initializer both read it.
     */
    private static NotificationHelper instance = new NotificationHelper();
    /**
     * getAndIncrement hands out a distinct value on each call, including from Glide callbacks and
     * the static builder. Seeding with seconds since the epoch instead of zero makes codes from a
     * new process start away from small values an earlier run is likely to have used.
     */
    private final static AtomicInteger requestCodes = new AtomicInteger((int) (System.currentTimeMillis() / 1000));
    private Uri ringtoneUri = Uri.parse("android.resource://" + AppContextHolder.getContext().getPackageName() + "/2131689484");
    private final Context context;

    /**
     * Private so that getInstance is the only way in; it caches the NotificationManager that every
     * instance method posts and cancels through.
     */
    private NotificationHelper() {
        context = AppContextHolder.getContext();
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * The title doubles as the channel id, and the label is resolved from resources on every call.
     * Only TEXT_MESSAGES and SMS_MESSAGES use their id as a channel id; the other paths use the
     * conversation id as the channel id.
     */
    public enum ChannelType {
        MESSAGES("Messages", R.string.notification_channel_name_messages),
        SMS_MESSAGES("SmsMessages", R.string.notification_channel_name_sms_messages),
        TEXT_MESSAGES("TextMessages", R.string.notification_channel_name_text_messages),
        SMART_RESPONSE("SmartResponse", R.string.notification_channel_name_smart_response);

        private String title;
        private int labelResId;

        ChannelType(String title, int labelResId) {
            this.title = title;
            this.labelResId = labelResId;
        }

        /**
         * Reads through AppContextHolder because the enum has no context of its own; the label is
         * the user-visible channel name on Android O and later.
         */
        public String getChannelName() { return AppContextHolder.getContext().getString(labelResId); }
        public String getChannelId() { return title; }
    }

    /**
     * Returns the eagerly built singleton; no lazy creation and no locking are needed.
     */
    public static NotificationHelper getInstance() {
        return instance;
    }

    /**
     * The database's unheard count for the conversation becomes the size that drives the singular
     * or plural title in showSingleMessageNotification.
     */
    public void showNotification(ReceiverMessage message, String insightsContext) {
        triggerNotification(message, PopDatabaseHelper.getInstance().getUnheardMessageCount(message.getConversationId()), insightsContext);
    }

    /**
     * Returns early when the conversation is already on screen, so nothing is shown for it.
     * Otherwise it resolves the sender name and conversation, then loads the profile picture
     * asynchronously; the notification is built only inside the Glide callbacks, after this method
     * returns.
     */
    private void triggerNotification(final ReceiverMessage message, final int size, final String insightsContext) {
        Logger2.debug("show notification from " + message.getSenderId() + " with size: " + size);

        // An open conversation gets no notification, no wake lock and no image load.
        if (AppNavigator.isConversationForeground(message.getConversationId())) {
            Logger2.debug("# triggerNotification, app is foreground");
            return;
        }

        // Resolved here, before the async load, and captured by the anonymous target for the text
        // message path.
        final String senderName = PhoneContactHelper.getDisplayName(message.getSenderId());
        // Keeps the device awake while the asynchronous image load and notification build run.
        TalkUtils.acquireWakeLock();

        final String messageType = MessageType.getType(message);
        // The cached conversation supplies the image URL and the group flag; group pictures come
        // from the group icon bucket, others from the profiles bucket.
        final Conversation conversation = ConversationCache.getInstance().getConversation(message.getConversationId());

        // Only the file name part of the image URL is used as the download key. The target is
        // sized 100 by 100, the image is cropped to a circle, and the error drawable applies when
        // the load fails.
        Glide.with(AppContextHolder.getContext()).asBitmap()
                .load(new DownloadKey(FilenameUtils.getName(conversation.getImageUrl()),
                        conversation.isGroup() ? MediaUrls.getGroupProfileIconBucketName() : MediaUrls.getProfilesBucketName()))
                .apply(RequestOptions.circleCropTransform().error(R.drawable.profile_default))
                .into(new com.bumptech.glide.request.target.SimpleTarget<Bitmap>(100, 100) {
                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        // Branch order matters: a transcribed message takes the audio path before
                        // the text check, and every other kind falls through to the single message
                        // notification.
                        if (message.isTranscriptedMessage()) {
                            showAudioMessageNotification(conversation, message, resource, insightsContext);
                        }
                        else if (message.isTextMessage()) {
                            // This path ignores the loaded bitmap; showTextMessageNotification
                            // runs its own Glide load from the profiles bucket.
                            showTextMessageNotification(message, conversation, senderName, message.getSenderId());
                        }
                        else {
                            showSingleMessageNotification(resource, conversation, message, size, messageType, insightsContext);
                        }
                    }

                    @Override
                    public void onLoadFailed(Drawable drawable) {
                        // Show the notification using the default profile image
                        Bitmap fallbackImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.profile_default);
                        if (message.isTranscriptedMessage()) {
                            showAudioMessageNotification(conversation, message, fallbackImage, insightsContext);
                        }
                        else if (message.isTextMessage()) {
                            showTextMessageNotification(message, conversation, senderName, message.getSenderId());
                        }
                        else {
                            showSingleMessageNotification(fallbackImage, conversation, message, size, messageType, insightsContext);
                        }
                    }
                });
    }

    /**
     * Posts one notification per conversation under the MESSAGES channel type, then refreshes the
     * group summary on Android 7.0 and later. The conversation id is both the channel id and the
     * notification tag.
     */
    private void showSingleMessageNotification(
            final Bitmap profileImage,
            final Conversation conversation,
            final ReceiverMessage message,
            final int size,
            final String messageType,
            final String insightsContext) {

        // show notification for incoming message
        NotificationCompat.Builder builder = createChannelBuilder(profileImage, conversation.getConversationId(), ChannelType.MESSAGES);

        // Group conversations are titled with the group name; one-to-one conversations are titled
        // with the sender's display name.
        String nickname = conversation.isGroup() ? conversation.getName(): PhoneContactHelper.getDisplayName(message.getSenderId());
        // A message with a non-null type always counts as 1. An untyped message uses the unheard
        // count, for example size 5 gives 5 and size 1 gives 1. Size 0 gives 0, which selects the
        // plural string.
        int count = size == 1 || message.getType() != null ? 1 : size;
        // Count 1 picks the singular string, so size 5 yields the plural string formatted with 5,
        // appended after the nickname.
        String title = ResourceUtils.getFormattedString(count == 1 ? R.string.new_message_with_braces : R.string.new_messages_with_braces, count);
        builder.setContentTitle((CharSequence) (nickname + " " + title));


        String content = ChatUiUtils.buildReceiverMessageText(message);
        // Only untyped messages in a group are prefixed with the sender's name, as in "Name:
        // text"; typed messages and one-to-one messages show the text alone.
        CharSequence formattedContent =
                conversation.isGroup() && message.getType() == null
                        ? PhoneContactHelper.getDisplayName(message.getSenderId()) + ": " + content
                        : content;
        builder.setContentText(formattedContent);

        // 2 is NotificationCompat.PRIORITY_MAX, which on versions before O lets the notification
        // show as a heads-up alert.
        builder.setPriority(2);
        // The dismiss broadcast carries id 3000, the same id the notification is posted with
        // below.
        builder.setDeleteIntent(createDismissPendingIntent(context, 3000, messageType, insightsContext));

        builder.setAutoCancel(true);
        // Joins the group that buildSummaryNotification marks as the summary.
        builder.setGroup(groupKey);

        // An untyped message with an unheard count of zero is logged as a warning but still shown.
        if(message.getType() == null && size == 0){
            Logger2.warning(new RuntimeException("Received PN, but failed to update the conversation"));
        }

        Intent notificationIntent = createConversationIntent(message, messageType, insightsContext);
        // A fresh request code keeps this conversation's PendingIntent from being matched and
        // overwritten by another conversation's.
        int requestCode = requestCodes.getAndIncrement();

        // Flags 0: a PendingIntent with the same request code and an equal intent would be reused
        // as it is.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, notificationIntent, 0);
        builder.setContentIntent(pendingIntent);

        // Played by hand because createChannelBuilder clears the channel's sound.
        playNotificationSound();

        // Tag plus id 3000 means a later message in the same conversation replaces this
        // notification, and clearConversationNotifications can remove it by conversation id.
        notificationManager.notify(conversation.getConversationId(), 3000, builder.build());

        // The summary is rebuilt on each message so its count stays current; it is posted untagged
        // with id 4000.
        if (Build.VERSION.SDK_INT >= 24) {
            notificationManager.notify(4000, buildSummaryNotification());
        }

        AnalyticsEvents.logNotificationShown(messageType);
    }

    private void playNotificationSound() {
        Ringtone ringtone = RingtoneManager.getRingtone(AppContextHolder.getContext(), ringtoneUri);
        // Null when the phone has no such sound.
        if (ringtone != null) {
            ringtone.play();
        }
    }

    /**
     * The insights context goes in under both the "insightsContext" and "context" keys. The task
     * flag is needed to start an activity from a non-activity context, and single-top delivers the
     * intent to an existing top instance instead of stacking a new one.
     */
    private Intent createConversationIntent(ReceiverMessage message, String messageType, String insightsContext) {
        Intent notificationIntent = new Intent(context, ConversationDetailsActivity.class);
        notificationIntent.putExtra("conversationId", message.getConversationId());
        notificationIntent.putExtra("insightsContext", insightsContext);
        notificationIntent.putExtra("fromNotification", true);
        notificationIntent.putExtra("type", messageType);
        notificationIntent.putExtra("context", insightsContext);
        notificationIntent.setAction("NotificationTapped");
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return notificationIntent;
    }

    /**
     * Sets up a builder whose channel id is the conversation id, so each conversation gets its own
     * channel. Calling createNotificationChannel again with an existing id updates the name, and
     * the system keeps the other settings it already has.
     */
    private NotificationCompat.Builder createChannelBuilder(
            Bitmap load,
            String conversationId,
            ChannelType channelType) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel messageChannel = new NotificationChannel(
                    conversationId,
                    channelType.getChannelName(),
                    NotificationManager.IMPORTANCE_HIGH);
            // The channel is silent because its sound is null; callers that want sound play
            // ringtoneUri themselves or set builder defaults.
            messageChannel.enableLights(true);
            messageChannel.setSound(null, null);
            messageChannel.setShowBadge(true);
            messageChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(messageChannel);
        }
        // Versions before O ignore the channel id given to the builder.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, conversationId);
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        builder.setSmallIcon(R.drawable.pop_notification);
        // load may be null, as in the invitee paths; the announcement path sets its own large icon
        // afterwards.
        builder.setLargeIcon(load);
        return builder;
    }


    /**
     * Builds the group summary on a fixed "summaryNotification" channel. Tapping it opens the main
     * activity and clears any activities above it.
     */
    private Notification buildSummaryNotification(){
        Intent summaryIntent = new Intent(context, MainActivity.class);
        summaryIntent.putExtra("insightsContext", "summaryNotification");
        summaryIntent.putExtra("fromNotification", true);
        summaryIntent.putExtra("type", "summaryNotification");
        summaryIntent.setAction("NotificationTapped");
        summaryIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // The fixed request code 3000 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every
        // summary and refreshes its extras.
        PendingIntent summaryPendingIntent = PendingIntent.getActivity(
                context,
                3000,
                summaryIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // The text counts unheard messages across all conversations, not only the one that
        // triggered this update.
        String content = getUnheardMessagesText();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel summaryChannel = new NotificationChannel(
                    "summaryNotification",
                    ChannelType.MESSAGES.getChannelName(),
                    NotificationManager.IMPORTANCE_HIGH);
            summaryChannel.setSound(null, null);
            notificationManager.createNotificationChannel(summaryChannel);
        }

        NotificationCompat.Builder summaryBuilder = new NotificationCompat.Builder(context, "summaryNotification")
                .setGroup(groupKey)
                .setGroupSummary(true)
                .setSmallIcon(R.drawable.pop_notification)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(content))
                .setAutoCancel(true)
                .setContentIntent(summaryPendingIntent);

        return summaryBuilder.build();
    }

    /**
     * Sums the unheard messages of the last seven days over every conversation. For example, two
     * conversations holding 2 and 1 messages give 3, which selects the plural string; an empty map
     * gives 0, which is also plural.
     */
    private String getUnheardMessagesText() {
        int count = 0;

        Map<String, List<Message>> messagesByConversation =
                PopDatabaseHelper.getInstance().getUnheardMessagesByConversation(
                        TimeFormatter.sevenDaysAgoTimestamp());

        for (Map.Entry<String, List<Message>> entry : messagesByConversation.entrySet()){
            count = count + entry.getValue().size();
        }

        return ResourceUtils.getFormattedString(count == 1 ? R.string.unheard_message : R.string.unheard_messages,count);

    }

    /**
     * The notification id doubles as the broadcast request code with FLAG_UPDATE_CURRENT. Calls
     * that share an id, such as the many that pass 3000, therefore share one PendingIntent whose
     * extras are overwritten by the latest call.
     */
    private PendingIntent createDismissPendingIntent(
            Context context,
            int notificationId,
            String messageType,
            String insightsContext) {
        // The broadcast is created from the application context whatever context the caller passes
        // in.
        Intent dismissIntent = createDismissIntent(context, notificationId, messageType, insightsContext);
        return PendingIntent.getBroadcast(context.getApplicationContext(), notificationId, dismissIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Returns a plain Intent because the audio path hands it to NotificationBuilder unwrapped; the
     * dismissed receiver gets the id, the type and the insights context.
     */
    private Intent createDismissIntent(
            Context context,
            int notificationId,
            String messageType,
            String insightsContext) {
        Intent dismissIntent = new Intent(context, NotificationDismissedReceiver.class);
        dismissIntent.putExtra("notificationId", notificationId);
        dismissIntent.putExtra("type", messageType);
        dismissIntent.putExtra("context", insightsContext);
        return dismissIntent;
    }

    /**
     * Removes only the conversation-tagged notification with id 3000 that the single message path
     * posts; the summary and notifications with request code ids stay in place.
     */
    public void clearConversationNotifications(String conversationId, String triggeredFrom) {
        Logger2.debug("clearNotifications for conversation: %s", conversationId);

        notificationManager.cancel(conversationId, 3000);

        // Logged on every call, whether or not a notification was showing.
        new EventBuilder()
                .setEventName("ClearNotifications")
                .setProperty("triggeredFrom", triggeredFrom)
                .send();
    }

    /**
     * For notifications posted with a request code as id, such as the invitee alerts, which are
     * tagged by conversation id; the caller must pass the same tag and id used in notify.
     */
    public void cancelNotification(String conversationId, int notificationId, String triggeredFrom) {
        notificationManager.cancel(conversationId, notificationId);

        new EventBuilder()
                .setEventName("ClearNotifications")
                .setProperty("triggeredFrom", triggeredFrom)
                .send();
    }

    public void showInviteeRegisteredNotification(ReceiverMessage message) {
        // Every step sits inside the try, so any failure is logged and the caller never sees an
        // exception.
        try {
            final String conversationId = message.getConversationId();

            final String messageType = MessageType.getType(message);

            final String entryPoint = "PushNotification";

            Intent intent = new Intent(context, ConversationDetailsActivity.class);

            intent.putExtra("conversationId", message.getConversationId());
            intent.putExtra("insightsContext", entryPoint);
            intent.putExtra("fromNotification", true);
            intent.putExtra("type", messageType);
            intent.putExtra("context", entryPoint);
            intent.setAction("NotificationTapped");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // The request code serves as both PendingIntent request code and notification id, so
            // each invite alert stands alone instead of replacing the previous one.
            int requestCode = requestCodes.getAndIncrement();

            // FLAG_ONE_SHOT makes the tap intent usable only once.
            PendingIntent activity = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_ONE_SHOT);

            String senderName = PhoneContactHelper.getDisplayName(message.getSenderId());
            // Falls back to the raw sender id when no contact name is found.
            senderName = TextUtils.isEmpty(senderName) ? message.getSenderId() : senderName;

            // Uses the conversation's own channel; the null large icon leaves the notification
            // without one.
            NotificationCompat.Builder builder = createChannelBuilder(null, conversationId, ChannelType.MESSAGES);
            builder.setContentTitle((CharSequence) ResourceUtils.getFormattedString(R.string.invitee_registered_notification_title, senderName))
                    .setContentText((CharSequence) ResourceUtils.getFormattedString(R.string.invitee_registered_notification_body))
                    .setPriority(2)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setContentIntent(activity);

            // The message type is passed as both type and context of the dismiss broadcast.
            builder.setDeleteIntent(createDismissPendingIntent(context, 3000, messageType, messageType));
            builder.setAutoCancel(true);

            playNotificationSound();
            // Tagged by conversation id with the request code as id; cancelNotification with both
            // values removes it.
            notificationManager.notify(conversationId, requestCode, builder.build());

            // The event records the message type and the fixed entry point.
            new EventBuilder()
                    .setEventName("NotificationShown")
                    .setEventType(messageType)
                    .setContext(entryPoint)
                    .send();

        } catch (Exception e){
            Logger2.error(e, "# showInviteeRegisteredNotification");
        }
    }

    /**
     * Same flow as showInviteeRegisteredNotification, but titled with the sender name and showing
     * a large icon picked by announcement kind.
     */
    public void showInviteeAnnouncementNotification(ReceiverMessage message) {
        try {

            final String conversationId = message.getConversationId();

            final String messageType = MessageType.getType(message);

            final String entryPoint = "PushNotification";

            Intent intent = new Intent(context, ConversationDetailsActivity.class);

            intent.putExtra("conversationId", message.getConversationId());
            intent.putExtra("insightsContext", entryPoint);
            intent.putExtra("fromNotification", true);
            intent.putExtra("type", messageType);
            intent.putExtra("context", entryPoint);
            intent.setAction("NotificationTapped");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            int requestCode = requestCodes.getAndIncrement();

            PendingIntent activity = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_ONE_SHOT);

            String senderName = PhoneContactHelper.getDisplayName(message.getSenderId());
            senderName = TextUtils.isEmpty(senderName) ? message.getSenderId() : senderName;

            Bitmap bitmap = null;
            // Wave announcements show the wave image; every other announcement shows the
            // microphone symbol.
            if(message.isWaveAnnouncement()) {
                bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.wave_image);
            } else {
                bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.announce_mic_symbol);
            }

            // Passing null here leaves the large icon to the setLargeIcon call below.
            NotificationCompat.Builder builder = createChannelBuilder(null, conversationId, ChannelType.MESSAGES);
            builder.setContentTitle((CharSequence) senderName)
                    .setContentText((CharSequence) ResourceUtils.getFormattedString(R.string.invitee_announcement_notification_body))
                    .setPriority(2)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setLargeIcon(bitmap)
                    .setContentIntent(activity);

            // Shares request code 3000 with other dismiss broadcasts, so the newest call's extras
            // are the ones stored.
            builder.setDeleteIntent(createDismissPendingIntent(context, 3000, messageType, messageType));
            builder.setAutoCancel(true);

            playNotificationSound();
            // Each announcement gets its own id, so several can be on screen for one conversation.
            notificationManager.notify(conversationId, requestCode, builder.build());

            new EventBuilder()
                    .setEventName("NotificationShown")
                    .setEventType(messageType)
                    .setContext(entryPoint)
                    .send();

        } catch (Exception e){
            Logger2.error(e, "# showInviteeRegisteredNotification");
        }
    }

    /**
     * Always loads from the profiles bucket, with no group check, then builds the prompt in either
     * callback.
     */
    public void showSmartResponseNotification(Conversation conversation) {

        Glide.with(AppContextHolder.getContext()).asBitmap()
                .load(new DownloadKey(FilenameUtils.getName(conversation.getImageUrl()), MediaUrls.getProfilesBucketName()))
                .apply(RequestOptions.circleCropTransform().error(R.drawable.profile_default))
                .into(new com.bumptech.glide.request.target.SimpleTarget<Bitmap>(100, 100) {
                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        buildSmartResponseNotification(resource, conversation);
                    }

                    @Override
                    public void onLoadFailed(Drawable drawable) {
                        // Show the notification using the default profile image
                        final Bitmap fallbackImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.profile_default);
                        buildSmartResponseNotification(fallbackImage, conversation);
                    }
                });
    }

    /**
     * Builds a prompt with a tap action and two buttons, all sent to the smart response receiver.
     * The shared bundle tells the receiver which conversation and which notification id it
     * concerns.
     */
    private void buildSmartResponseNotification(Bitmap resource, Conversation conversation) {
        int requestCode = requestCodes.getAndIncrement();

        Bundle smartResponseBundle = new Bundle();
        // The request code is also the id used in notify below, so the receiver gets the exact id
        // to address.
        smartResponseBundle.putInt("notificationId", requestCode);
        smartResponseBundle.putString("conversationId", conversation.getConversationId());

        Intent notificationIntent = new Intent(AppContextHolder.getContext(), SmartResponseReceiver.class);
        notificationIntent.setAction("ai.pop.talk.SMART_RESPONSE_NOTIFICATION");
        notificationIntent.putExtra("smartResponseBundle", smartResponseBundle);

        Intent notificationSettingsIntent = new Intent(AppContextHolder.getContext(), SmartResponseReceiver.class);
        notificationSettingsIntent.setAction("ai.pop.talk.SMART_RESPONSE_SETTINGS");
        notificationSettingsIntent.putExtra("smartResponseBundle", smartResponseBundle);

        Intent gotItIntent = new Intent(AppContextHolder.getContext(), SmartResponseReceiver.class);
        gotItIntent.setAction("ai.pop.talk.GOT_IT");
        gotItIntent.putExtra("smartResponseBundle", smartResponseBundle);

        // The three broadcasts share a request code but differ in action, so Intent.filterEquals
        // treats them as different and each gets its own one-shot PendingIntent.
        PendingIntent gotItPendingIntent = PendingIntent.getBroadcast(AppContextHolder.getContext(), requestCode, gotItIntent, PendingIntent.FLAG_ONE_SHOT);
        PendingIntent notificationSettingsPendingIntent = PendingIntent.getBroadcast(AppContextHolder.getContext(), requestCode, notificationSettingsIntent, PendingIntent.FLAG_ONE_SHOT);
        PendingIntent notificationPendingIntent = PendingIntent.getBroadcast(AppContextHolder.getContext(), requestCode, notificationIntent, PendingIntent.FLAG_ONE_SHOT);

        NotificationCompat.Builder builder = createChannelBuilder(resource, conversation.getConversationId(), ChannelType.SMART_RESPONSE);
        // Title and subtitle come from resources; the subtitle is formatted with the conversation
        // name.
        builder.setContentTitle((CharSequence) ResourceUtils.getFormattedString(R.string.smart_response_notification_title))
                .setContentText((CharSequence) ResourceUtils.getFormattedString(R.string.smart_response_subtitle, conversation.getName()))
                .setPriority(2)
                .setDefaults(Notification.DEFAULT_ALL)
                .setContentIntent(notificationPendingIntent)
                .addAction(0, ResourceUtils.getFormattedString(R.string.notification_settings), notificationSettingsPendingIntent)
                .addAction(0, ResourceUtils.getFormattedString(R.string.smart_response_got_it), gotItPendingIntent);

        builder.setColor(ResourceUtils.getColor(R.color.colorPrimary));
        // The dismiss broadcast reports the audio message type with the context
        // "LocalNotification" and uses this notification's own id.
        builder.setDeleteIntent(createDismissPendingIntent(context, requestCode, MessageType.AUDIO_MESSAGE.toString(), "LocalNotification"));

        playNotificationSound();
        // Tagged by conversation id with a fresh id, so it never replaces the conversation's
        // message notification at id 3000.
        notificationManager.notify(conversation.getConversationId(), requestCode, builder.build());
        AnalyticsEvents.logNamedEvent("ShowSmartResponseNotification");
    }

    /**
     * address is shown in the title and mobileNumber is sent with the reply. The two intents are
     * created empty here; buildTextMessageNotification sets their actions and extras.
     */
    private void showTextMessageNotification(Message message, final Conversation conversation, final String address, final String mobileNumber) {
        final String text = message.getText();
        final String conversationId = conversation.getConversationId();

        final Intent replyIntent = new Intent(context, PopTextMessageNotificationReceiver.class);
        final Intent markAsReadIntent = new Intent(context, PopTextMessageNotificationReceiver.class);

        // TEXT_MESSAGES gives the fixed "TextMessages" channel, not a per-conversation one.
        final ChannelType channelType = ChannelType.TEXT_MESSAGES;

        // Picture loaded from the profiles bucket; both callbacks build the same notification
        // under the "PopTextMessage" tag.
        Glide.with(AppContextHolder.getContext()).asBitmap()
                .load(new DownloadKey(FilenameUtils.getName(conversation.getImageUrl()), MediaUrls.getProfilesBucketName()))
                .apply(RequestOptions.circleCropTransform().error(R.drawable.profile_default))
                .into(new com.bumptech.glide.request.target.SimpleTarget<Bitmap>(100, 100) {
                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        buildTextMessageNotification(context, message.getMessageId(), mobileNumber, address, text, resource, conversationId, replyIntent, markAsReadIntent, channelType, "PopTextMessage");
                    }

                    @Override
                    public void onLoadFailed(Drawable drawable) {
                        // Show the notification using the default profile image
                        final Bitmap fallbackImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.profile_default);
                        buildTextMessageNotification(context, message.getMessageId(), mobileNumber, address, text, fallbackImage, conversationId, replyIntent, markAsReadIntent, channelType, "PopTextMessage");
                    }
                });
    }

    /**
     * Static so it can run without the singleton; it takes its NotificationManager from the given
     * context. It changes the passed reply and mark-as-read intents in place by setting their
     * actions and extras.
     */
    public static void buildTextMessageNotification(Context context, String messageId, String mobileNumber, String address, String text, Bitmap bitmap, String conversationId, Intent replyIntent, Intent markAsReadIntent, ChannelType channelType, String tag) {
        // One fresh code serves the open, reply and mark-as-read PendingIntents and the
        // notification id.
        int requestCode = requestCodes.getAndIncrement();

        String channelId = channelType.getChannelId();
        String channelName = channelType.getChannelName();

        Intent openConversationIntent = new Intent(context, ConversationDetailsActivity.class);
        openConversationIntent.putExtra("conversationId", conversationId);
        openConversationIntent.putExtra("fromNotification", true);
        openConversationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // The notification's own request code, as its actions use, so each notification keeps its
        // own PendingIntent and opens its own conversation.
        PendingIntent openConversationPendingIntent =
                PendingIntent.getActivity(context, requestCode, openConversationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The title string is formatted with address.
        String title = context.getString(R.string.sms_notification_title, address);

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, channelId)
                        .setSmallIcon(R.drawable.pop_notification)
                        .setContentText((CharSequence) text)
                        .setLargeIcon(bitmap)
                        .setAutoCancel(true)
                        .setDefaults(Notification.DEFAULT_SOUND)
                        .setContentIntent(openConversationPendingIntent)
                        .setContentTitle((CharSequence) title);

        // RemoteInput Config
        String hint = context.getString(R.string.sms_notification_reply_hint);
        // Text typed into the reply field reaches the reply broadcast under the key "KEY_REPLY".
        RemoteInput remoteInput =
                new RemoteInput.Builder("KEY_REPLY")
                        .setLabel(hint)
                        .build();

        // The action tells the receiver this is a reply; the number, conversation, message and
        // notification id go with it.
        replyIntent.setAction("ACTION_REPLY_TO");
        replyIntent.putExtra("ARG_PHONE_NUMBER", mobileNumber);
        replyIntent.putExtra("ARG_CONVERSATION_ID", conversationId);
        replyIntent.putExtra("ARG_MESSAGE_ID", messageId);
        replyIntent.putExtra("ARG_NOTIFICATION_ID", requestCode);
        replyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // FLAG_UPDATE_CURRENT refreshes the extras if a PendingIntent with this request code and
        // action already exists.
        PendingIntent replyPendingIntent =
                PendingIntent.getBroadcast(context, requestCode, replyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        String replyLabel = context.getString(R.string.sms_notification_reply);
        // Generated replies let the system offer suggested replies alongside the typed input.
        NotificationCompat.Action replyAction =
                new NotificationCompat.Action.Builder(android.R.drawable.sym_action_chat, replyLabel, replyPendingIntent)
                        .addRemoteInput(remoteInput)
                        .setAllowGeneratedReplies(true)
                        .build();
        // Reply is added first, so it appears before mark as read.
        builder.addAction(replyAction);

        // Same request code as the reply, but a different action, so the two PendingIntents stay
        // separate.
        markAsReadIntent.setAction("ACTION_MARK_AS_READ");
        markAsReadIntent.putExtra("ARG_NOTIFICATION_ID", requestCode);
        markAsReadIntent.putExtra("ARG_MESSAGE_ID", messageId);
        markAsReadIntent.putExtra("ARG_CONVERSATION_ID", conversationId);
        markAsReadIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);


        // FLAG_CANCEL_CURRENT discards any existing PendingIntent for this code and action and
        // creates a new one.
        PendingIntent markAsReadPendingIntent =
                PendingIntent.getBroadcast(context, requestCode, markAsReadIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        builder.addAction(
                0,
                context.getString(R.string.sms_notification_mark_as_read),
                markAsReadPendingIntent);


        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Here the channel id is the channel type's fixed id ("TextMessages", "SmsMessages"), so all
        // text message notifications of one type share one channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel messageChannel = new NotificationChannel(
                    channelId,
                    channelName,
                    NotificationManager.IMPORTANCE_HIGH);

            notificationManager.createNotificationChannel(messageChannel);
            // Set again here only on O and later, where the channel has just been created.
            builder.setChannelId(channelId);
        }

        // The tag is the caller's fixed one ("PopTextMessage", "SmsTextMessage") and the id is
        // time-based, so each text message gets its own notification instead of replacing the last
        // one.
        notificationManager.notify(tag, requestCode, builder.build());

        // Logged after posting, with the message and conversation ids.
        AnalyticsEvents.logSmsNotificationShown(messageId, conversationId);
    }

    /**
     * Lists the conversation's unheard messages from the last seven days and the triggering
     * message's transcript, then picks a group or one-to-one style. For example, 1 unheard message
     * selects the singular audio title and 3 select the plural one formatted with 3.
     */
    private void showAudioMessageNotification(Conversation conversation, final ReceiverMessage message, Bitmap resource, String insightsContext) {
        List<Message> messages = PopDatabaseHelper.getInstance().getUnheardMessages(conversation.getConversationId(), TimeFormatter.sevenDaysAgoTimestamp());
        String title = ResourceUtils.getFormattedString(messages.size() == 1 ? R.string.new_message_audio_with_braces : R.string.new_messages_audio_with_braces, messages.size());
        final String messageType = MessageType.getType(message);

        // The code is the NotificationBuilder identifier and the dismiss broadcast's notification
        // id.
        int requestCode = requestCodes.getAndIncrement();
        Intent intent = createConversationIntent(message, messageType, insightsContext);

        AttachmentManager attachmentManager = new AttachmentManager();
        // Passed on as a plain Intent; NotificationBuilder receives it unwrapped.
        Intent dismissIntent = createDismissIntent(context, requestCode, messageType, insightsContext);

        TranscriptedData transcriptedData = attachmentManager.loadTranscript(message);
        // With no transcript the collapsed title and text are empty strings.
        String defaultText = transcriptedData != null ? transcriptedData.getText() : "";

        // Group conversations show each transcript with its sender; one-to-one conversations show
        // an inbox list.
        if (conversation.isGroup()) {
            showGroupAudioNotification(conversation, resource, messages, requestCode, intent, attachmentManager, dismissIntent, defaultText);
        } else {
            showOneToOneAudioNotification(conversation, resource, messages, title, requestCode, intent, attachmentManager, dismissIntent, defaultText);
        }

        AnalyticsEvents.logNotificationShown(messageType);
    }

    /**
     * The collapsed view shows the latest transcript as both title and text, and the expanded
     * inbox view shows every collected transcript under the count title. It passes the
     * conversation id as tag and 3000 as id, the same pair the single message path uses.
     */
    private void showOneToOneAudioNotification(Conversation conversation, Bitmap resource, List<Message> messages, String title, int requestCode, Intent intent, AttachmentManager attachmentManager, Intent dismissIntent, String defaultText) {
        List<CharSequence> formattedTranscripts = collectTranscriptTexts(messages, attachmentManager);

        NotificationBuilder.with(AppGlobals.application)
                .smallIcon(R.drawable.pop_notification)
                .sound(ringtoneUri)
                .title(defaultText)
                .message(defaultText)
                .largeIcon(resource)
                .when(System.currentTimeMillis(), true)
                .behavior()
                .defaults(0)
                .identifier(requestCode)
                .clickIntent(intent)
                .actions()
                .dismissIntent(dismissIntent)
                .inboxStyle()
                .title(title)
                .summary(title)
                .lines(formattedTranscripts)
                .show(conversation.getConversationId(), 3000);
    }

    /**
     * Each transcribed message with a stored transcript becomes a MessagingStyle entry labelled
     * with the sender's display name; messages without one are skipped. The conversation name
     * serves as the style's user name and its title.
     */
    private void showGroupAudioNotification(Conversation conversation, Bitmap resource, List<Message> messages, int requestCode, Intent intent, AttachmentManager attachmentManager, Intent dismissIntent, String defaultText) {
        List<NotificationCompat.MessagingStyle.Message> groupTranscripts = new ArrayList<>();

        for (Message msg : messages) {
            if (msg.isTranscriptedMessage()) {
                TranscriptedData transcriptedData = attachmentManager.loadTranscript(msg);
                if (transcriptedData != null) {
                    String sender = PhoneContactHelper.getDisplayName(msg.getSenderId());
                    // Every entry gets timestamp 0, so no entry carries a real time.
                    groupTranscripts.add(new NotificationCompat.MessagingStyle.Message(
                            transcriptedData.getText(),
                            0,
                            sender));
                }
            }
        }

        // Same shared setup as the one-to-one path, including tag and id, with only the style
        // changed.
        NotificationBuilder.with(AppGlobals.application)
                .smallIcon(R.drawable.pop_notification)
                .sound(ringtoneUri)
                .title(defaultText)
                .message(defaultText)
                .largeIcon(resource)
                .when(System.currentTimeMillis(), true)
                .behavior()
                .defaults(0)
                .identifier(requestCode)
                .clickIntent(intent)
                .actions()
                .dismissIntent(dismissIntent)
                .messagingStyle(conversation.getName())
                .messages(groupTranscripts)
                .conversationTitle(conversation.getName())
                .show(conversation.getConversationId(), 3000);
    }

    /**
     * Keeps only transcribed messages whose transcript loads, each wrapped in the transcript
     * format string, so the list can be shorter than messages or empty.
     */
    private List<CharSequence> collectTranscriptTexts(List<Message> messages, AttachmentManager attachmentManager) {
        List<CharSequence> formattedTranscripts = new ArrayList<>();

        for (Message msg : messages) {
            if (msg.isTranscriptedMessage()) {
                TranscriptedData transcriptedData = attachmentManager.loadTranscript(msg);
                if (transcriptedData != null) {
                    formattedTranscripts.add(ResourceUtils.getFormattedString(R.string.transcript_with_data, transcriptedData.getText()));
                }
            }
        }
        return formattedTranscripts;
    }
}
