/*
 * Checks the reply and mark-as-read buttons of an SMS notification by sending their broadcasts
 * straight to SmsNotificationBroadcastReceiver. The setup signs the user in through shared
 * preferences, makes the app the default SMS app, puts one unread inbox SMS in the device store
 * and posts a notification for it. Each test then checks what was sent, whether the stored SMS is
 * marked read and whether the notification is gone. The reply helper attaches text as a
 * RemoteInput result, and the action helper adds the ids the receiver needs.
 */
package ai.pop.talk.widget.smswidget;

import static ai.pop.talk.RegisteredUser.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.pop.talk.app2.PreferenceKeys;
import ai.pop.talk.conversation2.ConversationApi;
import ai.pop.talk.conversation2.ConversationCache;
import ai.pop.talk.database.PopDatabaseHelper;
import ai.pop.talk.model.Conversation;
import ai.pop.talk.model.Message;
import ai.pop.talk.model.Participant;
import ai.pop.talk.sms.DeviceMessages;
import ai.pop.talk.utils.TimeFormatter;
import ai.pop.talk.utils.UserUtils;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Telephony;
import android.support.v4.app.RemoteInput;
import android.telephony.SmsManager;

import com.appscope.prefs.AppContextHolder;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import localbackend.LocalBackend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelephony;

/**
 * The buttons of an SMS notification, delivered as the notification's broadcast to the
 * manifest's SmsNotificationBroadcastReceiver while the app is the default SMS app.
 */
@RunWith(RobolectricTestRunner.class)
public class SmsNotificationBroadcastReceiverTest {

    /**
     * The user's number has no plus, while the sender's has one, as a received SMS would carry it.
     */
    static final String ME = "14155550100";
    static final String SENDER = "+14155550103";
    /**
     * Must match the id of the notification posted in setup, so the receiver can cancel it.
     */
    static final int NOTIFICATION_ID = 7;

    private Context app;
    private DeviceMessages device;
    private ShadowSmsManager sms;
    private NotificationManager notifications;
    /**
     * Row id of the unread SMS, passed to the receiver as its message id and used to read its READ
     * column.
     */
    private long received;

    @Before
    public void defaultSmsAppWithAnUnreadSmsNotification() {
        app = RuntimeEnvironment.getApplication();
        // commit writes the flags at once, so they are set before any broadcast runs.
        app.getSharedPreferences("user_prefs", 0).edit()
                .putBoolean("isUserRegistered", true).putString("user_name", "Me").commit();
        AppContextHolder.put(PreferenceKeys.userId, ME);
        AppContextHolder.put(PreferenceKeys.countryCode, "us");
        // Makes the app the default SMS package, the state the notification buttons are tested in.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        device = DeviceMessages.install();
        DeviceMessages.installSmsService();
        sms = shadowOf(SmsManager.getDefault());
        sms.clearLastSentMultipartTextMessageParams();

        // The false flag stores the SMS unread, so a READ value of "1" later proves that the
        // receiver marked it.
        received = device.addSms(SENDER, "are you coming?", System.currentTimeMillis(), Telephony.Sms.MESSAGE_TYPE_INBOX, false);
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posted under the SmsTextMessage tag with NOTIFICATION_ID; each test expects zero
        // notifications afterwards.
        notifications.notify("SmsTextMessage", NOTIFICATION_ID, new Notification());
    }

    @Test
    public void replyToSmsIsSentAsSmsAndMarksTheMessageRead() {
        // With no conversation id in the intent, the reply should go out as an SMS to the sender.
        app.sendBroadcast(reply(action("ACTION_REPLY_TO"), "On my way"));
        waitFor("the SMS", () -> sms.getLastSentMultipartTextMessageParams() != null);

        ShadowSmsManager.TextMultipartParams sent = sms.getLastSentMultipartTextMessageParams();
        assertEquals(SENDER, sent.getDestinationAddress());
        // The shadow records a multipart send, so the parts are joined before the text is
        // compared.
        assertEquals("On my way", String.join("", sent.getParts()));
        assertEquals("1", device.smsColumn(received, Telephony.Sms.READ));
        assertEquals(0, shadowOf(notifications).size());
    }

    /**
     * Gives the reply a conversation with a registered app user, so it should go out as an app
     * message and not as an SMS.
     */
    @Test
    public void replyInConversationWithAppUserIsSentAsAppMessage() throws Exception {
        LocalBackend backend = LocalBackend.start();
        backend.reset();
        String friend = "14155550103";
        backend.putUser("{\"phoneNumber\":\"" + friend + "\",\"name\":\"Bob\"}");
        // Fetches the friend from the backend so the user is known before the conversation is
        // built.
        UserUtils.getOrFetchUser(friend);
        List<Participant> participants = Arrays.asList(new Participant(ME, 'o', ME), new Participant(friend, 'o', ME));
        // Created on the backend first to get a server id, then stored locally with that id.
        String id = ConversationApi.createConversation(new Conversation("Bob", null, TimeFormatter.nowUtcTimestamp(), false, participants))
                .getConversationId();
        Conversation conversation = new Conversation(id, "Bob", null, TimeFormatter.nowUtcTimestamp(), false, participants);
        // The receiver looks the conversation up locally, so both the database and the cache hold
        // it.
        PopDatabaseHelper.getInstance().saveConversation(conversation);
        ConversationCache.getInstance().updateCaches(conversation);

        Intent intent = reply(action("ACTION_REPLY_TO"), "See you there");
        // This extra sends the reply down the app-message path.
        intent.putExtra("ARG_CONVERSATION_ID", conversation.getConversationId());
        app.sendBroadcast(intent);
        // Stored in the conversation, then published and routed to Bob's device by the backend.
        waitFor("the message to the backend", () -> backend.routed().stream().anyMatch(r -> r.toString().contains("See you there")));
        JsonObject routed = backend.routed().get(0);
        // Routed to the topic named by the friend's bare number.
        assertEquals("popchat/device/" + friend, routed.get("topic").getAsString());
        assertEquals(conversation.getConversationId(), routed.getAsJsonObject("payload").get("conversationId").getAsString());
        assertTrue(texts(conversation.getConversationId()).contains("See you there"));
        // No SMS goes out when the reply is sent as an app message.
        assertNull(sms.getLastSentMultipartTextMessageParams());
        // The original SMS is still marked read and its notification is still removed.
        assertEquals("1", device.smsColumn(received, Telephony.Sms.READ));
        assertEquals(0, shadowOf(notifications).size());
    }

    /**
     * Collects the text of every stored message in the conversation, in the map's value order.
     */
    private static List<String> texts(String conversationId) {
        List<String> texts = new ArrayList<>();
        for (Message message : PopDatabaseHelper.getInstance().getMessagesForConversation(conversationId).values()) {
            texts.add(message.getText());
        }
        return texts;
    }

    /**
     * Attaches the text under KEY_REPLY the way an inline notification reply delivers it, so the
     * receiver reads it through RemoteInput.
     */
    private static Intent reply(Intent intent, String text) {
        Bundle results = new Bundle();
        results.putCharSequence("KEY_REPLY", text);
        RemoteInput.addResultsToIntent(new RemoteInput[]{new RemoteInput.Builder("KEY_REPLY").build()}, intent, results);
        return intent;
    }

    @Test
    public void markAsReadMarksTheMessageReadAndRemovesTheNotification() {
        app.sendBroadcast(action("ACTION_MARK_AS_READ"));
        // Idles the main looper so the receiver's queued work finishes before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("1", device.smsColumn(received, Telephony.Sms.READ));
        assertEquals(0, shadowOf(notifications).size());
        // Marking as read sends nothing.
        assertNull(sms.getLastSentMultipartTextMessageParams());
    }

    /**
     * Targets the receiver class directly and carries the sender's number, the SMS row id and the
     * notification id.
     */
    private Intent action(String action) {
        return new Intent(action).setClass(app, SmsNotificationBroadcastReceiver.class)
                .putExtra("ARG_PHONE_NUMBER", SENDER)
                .putExtra("ARG_MESSAGE_ID", String.valueOf(received))
                .putExtra("ARG_NOTIFICATION_ID", NOTIFICATION_ID);
    }
}
