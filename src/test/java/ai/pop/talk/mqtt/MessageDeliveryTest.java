/*
 * Drives this device's MQTT messaging end to end against a local backend, with a second MQTT
 * client acting as the peer's phone. Each test publishes a message or status from that client,
 * then waits for the change it should cause: the stored status, a posted notification, a database
 * row, or an event. For received messages it also checks the acknowledgement the backend saw on
 * the peer's status topic. For sent messages, the peer's statuses move the stored sender state one
 * step at a time. setUp signs in, connects, creates a peer and only then builds the peer client
 * from that peer id; tearDown shuts down only the peer client.
 */
package ai.pop.talk.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import ai.pop.talk.TestDevice;
import ai.pop.talk.app2.EventBus;
import ai.pop.talk.conversation.SpeakingState;
import ai.pop.talk.conversation2.ConversationCache;
import ai.pop.talk.conversation2.MessageDbUpdater;
import ai.pop.talk.conversation2.StatusMessageHandler;
import ai.pop.talk.database.PopDatabaseHelper;
import ai.pop.talk.model.Attachment;
import ai.pop.talk.model.Attachments;
import ai.pop.talk.model.Conversation;
import ai.pop.talk.model.DeletedMessage;
import ai.pop.talk.model.Message;
import ai.pop.talk.model.StatusMessage;
import ai.pop.talk.statemachine.receiver.ReceiverMessageState;
import ai.pop.talk.statemachine.sender.SenderMessage;
import ai.pop.talk.statemachine.sender.SenderMessageState;
import ai.pop.talk.utils.MessageHelper;

import android.app.Notification;
import android.os.Parcel;

import com.google.gson.JsonObject;

import io.reactivex.disposables.Disposable;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import localbackend.LocalBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Messages and statuses between this device and another one, over MQTT through the local backend.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = TestDevice.SANDBOX)
public class MessageDeliveryTest {

    /**
     * Backend connection kept for server-side steps: creating conversations, deleting messages,
     * awaiting deliveries and checking which statuses were sent.
     */
    private LocalBackend backend;
    private String peer;
    /**
     * Separate Paho client standing in for the peer's phone, so publishes arrive as they would
     * from another device.
     */
    private org.eclipse.paho.client.mqttv3.MqttClient otherDevice;

    @Before
    public void setUp() throws Exception {
        TestDevice.signIn();
        backend = TestDevice.connect();
        peer = TestDevice.newPeer();
        otherDevice = TestDevice.otherDevice(peer);
    }

    @After
    public void tearDown() throws Exception {
        // Paho's close requires the client to be disconnected first, hence disconnect before
        // close.
        otherDevice.disconnect();
        otherDevice.close();
    }

    @Test
    public void messageFromAnotherDeviceIsStoredAcknowledgedAndNotified() throws Exception {
        // The conversation exists only on the server, so finding it in the local database later
        // shows the device fetched it when the message arrived.
        String conversationId = TestDevice.createConversationOnServer(backend, peer);
        Message message = TestDevice.textFrom(peer, conversationId, "Hello from the other phone");

        // Everything after the publish happens asynchronously, which is why the results are
        // awaited rather than asserted at once.
        TestDevice.publish(otherDevice, "popchat/message", message);

        TestDevice.await("the delivery acknowledgement", () -> TestDevice.statusOf(message.getMessageId())
                == ReceiverMessageState.DELIVERY_ACKNOWLEDGED.getValue());
        // The local status alone does not show the peer was told; this checks the backend saw the
        // acknowledgement on the peer's own client status topic.
        assertTrue("peer told of the delivery", TestDevice.statusSent(backend, "popchat/client/status/" + peer, message.getMessageId(),
                ReceiverMessageState.DELIVERY_ACKNOWLEDGED.getValue()));
        TestDevice.await("the notification", () -> TestDevice.notificationWithText("Hello from the other phone") != null);
        assertNotNull("conversation fetched and stored", PopDatabaseHelper.getInstance().getConversationById(conversationId));
    }

    @Test
    public void textAndAttachmentsComeBackFromAParcel() throws Exception {
        Message text = TestDevice.textFrom(peer, "conversation-1", "See you at 8");
        // Only this attachment's id is compared after the round trip, so the other fields are
        // fixed sample values.
        Attachment photo = new Attachment("message-2", "photo-2", "photo-2", "image/jpeg", 0,
                "20240102T090000.000Z", null, "https://pop-attachments/photo-2.jpg");
        Message withPhoto = new Message("message-2", "message-2", null, "20240102T090000.000Z", peer, null, 0,
                "conversation-1", null, new Attachments(Arrays.asList(photo)), null, 1);

        // The plain text message must still report itself as text and keep its text once rebuilt
        // from the parcel.
        Message textBack = throughAParcel(text);
        assertTrue(textBack.isTextMessage());
        assertEquals("See you at 8", textBack.getText());
        assertEquals("photo-2", throughAParcel(withPhoto).getAttachments().getItems().get(0).getId());
    }

    @Test
    public void sentMessageIsSentThenDeliveredThenHeard() throws Exception {
        // The conversation is registered locally so a reply can be sent from its notification.
        Conversation conversation = TestDevice.registerConversationWith(peer);

        TestDevice.replyFromNotification(conversation.getConversationId(), "On my way");

        // The message is created inside the app, so its id is only known from the JSON the backend
        // received.
        JsonObject delivered = TestDevice.awaitDeliveryTo(backend, peer);
        String messageId = delivered.get("messageId").getAsString();
        assertEquals("On my way", delivered.get("text").getAsString());
        // SENT is awaited before any peer status is published, so each later state is reached from
        // the one before.
        TestDevice.await("SENT", () -> TestDevice.statusOf(messageId) == SenderMessageState.SENT.getValue());

        // The peer's DELIVERY_ACKNOWLEDGED, sent to this device's status topic, becomes the sender
        // state DELIVERED_ACKNOWLEDGED.
        TestDevice.publish(otherDevice, "popchat/client/status/" + TestDevice.ME,
                TestDevice.statusFrom(peer, delivered, ReceiverMessageState.DELIVERY_ACKNOWLEDGED));
        TestDevice.await("DELIVERED", () -> TestDevice.statusOf(messageId) == SenderMessageState.DELIVERED_ACKNOWLEDGED.getValue());

        // Built from the same delivered JSON, so it refers to the same message id; HEARD is
        // awaited only after DELIVERED has been reached.
        TestDevice.publish(otherDevice, "popchat/client/status/" + TestDevice.ME,
                TestDevice.statusFrom(peer, delivered, ReceiverMessageState.HEARD_ACKNOWLEDGED));
        TestDevice.await("HEARD", () -> TestDevice.statusOf(messageId) == SenderMessageState.HEARD_ACKNOWLEDGED.getValue());
    }

    @Test
    public void messageMarkedReadFromNotificationIsAcknowledgedAsHeard() throws Exception {
        String conversationId = TestDevice.createConversationOnServer(backend, peer);
        Message message = TestDevice.textFrom(peer, conversationId, "Did you read this?");
        TestDevice.publish(otherDevice, "popchat/message", message);
        // The notification must be posted before its action can be fired.
        Notification notification = awaitNotification("Did you read this?");

        // The notification's second action is "Mark as read".
        notification.actions[1].actionIntent.send();

        // Marking as read moves the received message to HEARD_ACKNOWLEDGED, and the peer's status
        // topic must carry the same value.
        TestDevice.await("HEARD_ACKNOWLEDGED", () -> TestDevice.statusOf(message.getMessageId())
                == ReceiverMessageState.HEARD_ACKNOWLEDGED.getValue());
        assertTrue("peer told it was heard", TestDevice.statusSent(backend, "popchat/client/status/" + peer,
                message.getMessageId(), ReceiverMessageState.HEARD_ACKNOWLEDGED.getValue()));
    }

    /** A message stored as ready to send (its media uploaded) but not sent is sent by the next resync. */
    @Test
    public void pendingMessageIsSentOnResync() throws Exception {
        Conversation conversation = TestDevice.registerConversationWith(peer);
        SenderMessage pending = MessageHelper.createAwaitingMessage(conversation, "Sent after a restart");
        // MEDIA_FILES_UPLOADED leaves nothing to upload, so the resync has only the send left to
        // do.
        pending.applyState(SenderMessageState.MEDIA_FILES_UPLOADED);
        // Stored directly rather than sent, so only the resync can pick it up.
        MessageDbUpdater.addSenderMessage(pending);

        MessageDbUpdater.syncDataAsync("Foreground");

        // The first delivery the backend sees for the peer must be this stored message.
        assertEquals(pending.getMessageId(), TestDevice.awaitDeliveryTo(backend, peer).get("messageId").getAsString());
        TestDevice.await("SENT", () -> TestDevice.statusOf(pending.getMessageId()) == SenderMessageState.SENT.getValue());
    }

    @Test
    public void deletedStatusRemovesUnheardMessage() throws Exception {
        String conversationId = TestDevice.createConversationOnServer(backend, peer);
        Message message = TestDevice.textFrom(peer, conversationId, "Oops, wrong chat");
        TestDevice.publish(otherDevice, "popchat/message", message);
        TestDevice.await("the message", () -> TestDevice.statusOf(message.getMessageId())
                == ReceiverMessageState.DELIVERY_ACKNOWLEDGED.getValue());
        // Thread-safe list because the event bus may add to it from another thread while the test
        // polls it.
        List<DeletedMessage> deleted = new CopyOnWriteArrayList<>();
        // Subscribed before the delete so the event cannot be missed; disposed in finally so the
        // subscription never outlives the test.
        Disposable subscription = EventBus.INSTANCE.eventsOf(DeletedMessage.class).subscribe(deleted::add);
        try {
            // The delete is made on the server; the device must then drop its row and publish a
            // DeletedMessage marked as permanent.
            assertTrue(backend.deleteMessage(message.getMessageId()));

            TestDevice.await("the removal", () -> PopDatabaseHelper.getInstance().getMessageById(message.getMessageId()) == null);
            TestDevice.await("the DeletedMessage event", () -> !deleted.isEmpty());
            assertEquals(message.getMessageId(), deleted.get(0).getMessage().getMessageId());
            assertTrue(deleted.get(0).isPermanentlyDeleted());
        } finally {
            subscription.dispose();
        }
    }

    @Test
    public void recordingStatusShowsSpeakingUntilTimeout() throws Exception {
        String conversationId = TestDevice.createConversationOnServer(backend, peer);
        Message message = TestDevice.textFrom(peer, conversationId, "Listen");
        TestDevice.publish(otherDevice, "popchat/message", message);
        TestDevice.await("the message's notification", () -> TestDevice.notificationWithText("Listen") != null);
        // Cached once subscribed to the conversation's status topic (ConversationCache.updateCaches).
        Conversation conversation = ConversationCache.getInstance().getConversation(conversationId);
        // stateTimeoutMillis is static and shared by every test, so the original value is kept and
        // put back in finally.
        long timeout = StatusMessageHandler.stateTimeoutMillis;
        // Shortened to 1000 ms so the return to IDLE comes quickly.
        StatusMessageHandler.stateTimeoutMillis = 1000;
        try {
            // BEGIN_RECORDING from the peer on the conversation's status topic, with no message
            // ids attached.
            TestDevice.publish(otherDevice, "popchat/status/conversation/" + conversationId,
                    new StatusMessage(conversationId, peer, SenderMessageState.BEGIN_RECORDING.getValue(), null, null, null));

            TestDevice.await("speaking", () -> conversation.getConversationState() == SpeakingState.SPEAKING);
            // No further status is published, so only the shortened timeout can bring the state
            // back to IDLE.
            TestDevice.await("idle after the timeout", () -> conversation.getConversationState() == SpeakingState.IDLE);
        } finally {
            StatusMessageHandler.stateTimeoutMillis = timeout;
        }
    }

    /**
     * The await condition yields only a boolean, so the notification is looked up again once it
     * exists.
     */
    private static Notification awaitNotification(String text) throws InterruptedException {
        TestDevice.await("the notification", () -> TestDevice.notificationWithText(text) != null);
        return TestDevice.notificationWithText(text);
    }

    /**
     * The rewind to position 0 lets CREATOR read from the first written byte rather than from the
     * end of the data; the parcel is recycled in finally even when rebuilding fails.
     */
    private static Message throughAParcel(Message message) {
        Parcel parcel = Parcel.obtain();
        try {
            message.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            return Message.CREATOR.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }
}
