package ai.pop.talk;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import ai.pop.talk.app.PopApplication;
import ai.pop.talk.app2.AppGlobals;
import ai.pop.talk.app2.PreferenceKeys;
import ai.pop.talk.conversation2.ConversationCache;
import ai.pop.talk.conversation2.MqttClient;
import ai.pop.talk.database.PopDatabaseHelper;
import ai.pop.talk.model.Conversation;
import ai.pop.talk.model.Message;
import ai.pop.talk.model.ServerEnv;
import ai.pop.talk.model.StatusMessage;
import ai.pop.talk.model.User;
import ai.pop.talk.notification.PopTextMessageNotificationReceiver;
import ai.pop.talk.statemachine.receiver.ReceiverMessage;
import ai.pop.talk.statemachine.receiver.ReceiverMessageState;
import ai.pop.talk.utils.MessageHelper;
import ai.pop.talk.utils.TalkUtils;
import ai.pop.talk.utils.TimeFormatter;
import ai.pop.talk.utils.UserUtils;
import ai.pop.talk.utils.json.JsonUtils;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.RemoteInput;

import com.appscope.prefs.AppContextHolder;
import com.google.gson.JsonObject;

import io.reactivex.disposables.Disposable;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import localbackend.LocalBackend;

import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.robolectric.RuntimeEnvironment;

/**
 * This device, signed in as ME, and the local backend, for the tests of message delivery.
 *
 * The app keeps process-wide objects (its MQTT client, which subscribes under the user id it first
 * saw, and its databases) for as long as the Robolectric sandbox lives, across tests. So these
 * tests run in a sandbox of their own, {@code @Config(instrumentedPackages = TestDevice.SANDBOX)},
 * always as ME, and each test talks to a peer of its own (newPeer) so that what one test left in
 * the device's store or the backend does not meet the next one.
 */
public final class TestDevice {
    /** Names the sandbox of the delivery tests (no such package exists). */
    public static final String SANDBOX = "ai.pop.talk.testdevice";
    public static final String ME = "14155550100";

    private static final long WAIT_MILLIS = 20000;
    private static final AtomicInteger peers = new AtomicInteger();

    private TestDevice() {
    }

    /** Stores ME as the registered user, as the onboarding does. */
    public static void signIn() {
        AppContextHolder.put(PreferenceKeys.userId, ME);
        UserUtils.getUserPrefs(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("isUserRegistered", true)
                .putString("user_name", "Me")
                .commit();
        AppGlobals.userId = ME;
    }

    /** A user id (phone number) no other test uses. */
    public static String newPeer() {
        return String.valueOf(14155560000L + (System.nanoTime() / 1000 % 1000) * 100 + peers.incrementAndGet());
    }

    /**
     * Starts the backend and connects the device as the app does once its permissions are granted
     * (PopApplication.startServicesIfReady) and when it comes to the foreground (attemptReconnect);
     * returns once connected and subscribed.
     */
    public static LocalBackend connect() throws InterruptedException {
        LocalBackend backend = LocalBackend.start();
        PopApplication app = (PopApplication) RuntimeEnvironment.getApplication();
        app.startServicesIfReady();
        MqttClient client = AppGlobals.getSpeechHandler();
        if (client.isReadyToPublish()) {
            return backend;
        }
        CountDownLatch subscribed = new CountDownLatch(1);
        Disposable subscription = client.connectionSubject.filter(connected -> connected)
                .subscribe(connected -> subscribed.countDown());
        try {
            long deadline = System.currentTimeMillis() + WAIT_MILLIS;
            while (!subscribed.await(200, TimeUnit.MILLISECONDS)) {
                if (System.currentTimeMillis() > deadline) {
                    fail("MQTT client did not connect");
                }
                client.attemptReconnect();
            }
        } finally {
            subscription.dispose();
        }
        return backend;
    }

    /**
     * Another registered user's phone: the user is known to the backend, and the phone is an MQTT
     * client of its own on the broker, under the peer's user id.
     */
    public static org.eclipse.paho.client.mqttv3.MqttClient otherDevice(String peer) throws MqttException {
        LocalBackend.get().putUser(JsonUtils.getGson().toJson(new User(peer, "token-" + peer, "Peer", null, null, null, null, 1, "android")));
        org.eclipse.paho.client.mqttv3.MqttClient device = new org.eclipse.paho.client.mqttv3.MqttClient(
                "tcp://" + ServerEnv.getServerHost() + ":" + ServerEnv.MQTT_PORT, peer, new MemoryPersistence());
        device.connect();
        return device;
    }

    /** Publishes what the other device sends (Gson JSON, as the app writes it); returns once the broker has it. */
    public static void publish(org.eclipse.paho.client.mqttv3.MqttClient device, String topic, Object payload) throws MqttException {
        device.publish(topic, JsonUtils.getGson().toJson(payload).getBytes(StandardCharsets.UTF_8), 1, false);
    }

    /** Registers a one-to-one conversation of ME and peer with the backend; returns its id. */
    public static String createConversationOnServer(LocalBackend backend, String peer) {
        Conversation conversation = new Conversation("Peer", null, TimeFormatter.nowUtcTimestamp(), false,
                TalkUtils.createParticipants(peer));
        JsonObject stored = backend.putConversation(JsonUtils.getGson().toJson(conversation));
        return stored.get("conversationId").getAsString();
    }

    /** A text message from peer in the conversation, as peer's device publishes it (SENT, 0). */
    public static Message textFrom(String peer, String conversationId, String text) {
        String messageId = UUID.randomUUID().toString();
        return new Message(messageId, messageId, null, TimeFormatter.nowUtcTimestamp(), peer, null, 0,
                conversationId, null, null, null, 1, text);
    }

    /**
     * The status peer's device sends about a message it got (as routed to it), as the app builds it
     * (MessageHelper.sendReceivedStatus).
     */
    public static StatusMessage statusFrom(String peer, JsonObject delivered, ReceiverMessageState state) {
        ReceiverMessage received = JsonUtils.getGson().fromJson(delivered, ReceiverMessage.class);
        return MessageHelper.buildStatusMessage(received, state, peer);
    }

    /** The stored status of a message, or Integer.MIN_VALUE when it is not stored. */
    public static int statusOf(String messageId) {
        Message stored = PopDatabaseHelper.getInstance().getMessageById(messageId);
        return stored == null ? Integer.MIN_VALUE : stored.getStatus();
    }

    /** Whether the backend saw this device publish the status about the message on the topic. */
    public static boolean statusSent(LocalBackend backend, String topic, String messageId, int status) {
        for (JsonObject sent : backend.statuses()) {
            if (topic.equals(sent.get("topic").getAsString()) && messageId.equals(sent.get("messageId").getAsString())
                    && sent.get("status").getAsInt() == status) {
                return true;
            }
        }
        return false;
    }

    /** The notification posted with this text, or null. */
    public static Notification notificationWithText(String text) {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            CharSequence shown = notification.extras.getCharSequence(Notification.EXTRA_TEXT);
            if (shown != null && text.equals(shown.toString())) {
                return notification;
            }
        }
        return null;
    }

    /** A new conversation with peer, registered with the server as the app does for a new contact. */
    public static Conversation registerConversationWith(String peer) throws InterruptedException {
        return registerConversationWith(peer, "Peer");
    }

    /** A new conversation with peer under the given name, registered with the server as the app does. */
    public static Conversation registerConversationWith(String peer, String name) throws InterruptedException {
        Conversation conversation = ConversationCache.getInstance()
                .getOrCreateConversation(peer, name, null, TimeFormatter.nowUtcTimestamp());
        CountDownLatch registered = new CountDownLatch(1);
        ConversationCache.getInstance().updateConversationInBackground(conversation, false, registeredConversation -> registered.countDown());
        assertTrue("conversation registered", registered.await(WAIT_MILLIS, TimeUnit.MILLISECONDS));
        return conversation;
    }

    /** The user answers from a message notification's reply action (PopTextMessageNotificationReceiver). */
    public static void replyFromNotification(String conversationId, String text) {
        Application app = RuntimeEnvironment.getApplication();
        Intent reply = new Intent(app, PopTextMessageNotificationReceiver.class)
                .setAction("ACTION_REPLY_TO")
                .putExtra("ARG_CONVERSATION_ID", conversationId);
        Bundle typed = new Bundle();
        typed.putCharSequence("KEY_REPLY", text);
        RemoteInput.addResultsToIntent(new RemoteInput[]{new RemoteInput.Builder("KEY_REPLY").build()}, reply, typed);
        app.sendBroadcast(reply);
    }

    /** The first message the backend routed to userId's device. */
    public static JsonObject awaitDeliveryTo(LocalBackend backend, String userId) throws InterruptedException {
        await("a message routed to " + userId, () -> !routedTo(backend, userId).isEmpty());
        return routedTo(backend, userId).get(0);
    }

    /** The messages the backend has routed to userId's device so far, in order. */
    public static List<JsonObject> routedTo(LocalBackend backend, String userId) {
        String topic = "popchat/device/" + userId;
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject delivery : backend.routed()) {
            if (topic.equals(delivery.get("topic").getAsString())) {
                found.add(delivery.getAsJsonObject("payload"));
            }
        }
        return found;
    }

    /** Runs the main looper until condition holds; fails after WAIT_MILLIS. */
    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + WAIT_MILLIS;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("Timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }
}
