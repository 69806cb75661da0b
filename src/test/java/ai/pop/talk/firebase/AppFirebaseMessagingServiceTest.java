/*
 * Delivers a chat message to AppFirebaseMessagingService as a data push, the way Android starts
 * it. The test then waits for three results: the message stored as delivery acknowledged, that
 * acknowledgement published on the peer's status topic, and a notification showing its text. The
 * conversation is created on the local backend before the push arrives.
 */
package ai.pop.talk.firebase;

import static org.junit.Assert.assertTrue;

import ai.pop.talk.TestDevice;
import ai.pop.talk.model.Message;
import ai.pop.talk.statemachine.receiver.ReceiverMessageState;
import ai.pop.talk.utils.json.JsonUtils;

import android.content.Intent;

import com.google.gson.JsonElement;

import java.util.Map;

import localbackend.LocalBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A message that comes as a push is handled as one that comes over MQTT. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = TestDevice.SANDBOX)
public class AppFirebaseMessagingServiceTest {

    @Test
    public void pushedMessageIsStoredAcknowledgedAndNotified() throws Exception {
        TestDevice.signIn();
        LocalBackend backend = TestDevice.connect();
        String peer = TestDevice.newPeer();
        // The conversation must exist on the server before a message in it arrives.
        String conversationId = TestDevice.createConversationOnServer(backend, peer);
        Message message = TestDevice.textFrom(peer, conversationId, "Pushed hello");

        // A data push carries the message's fields as strings.
        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("from", "pop-server");
        // Each top-level field of the message's Gson tree becomes one extra. Primitives keep their
        // plain string value; objects and arrays are passed as their JSON text.
        for (Map.Entry<String, JsonElement> field : JsonUtils.getGson().toJsonTree(message).getAsJsonObject().entrySet()) {
            push.putExtra(field.getKey(), field.getValue().isJsonPrimitive() ? field.getValue().getAsString() : field.getValue().toString());
        }
        Robolectric.buildService(AppFirebaseMessagingService.class, push).create().startCommand(0, 1);

        // The local store reaching DELIVERY_ACKNOWLEDGED shows that the pushed message was stored
        // and acknowledged.
        TestDevice.await("the delivery acknowledgement", () -> TestDevice.statusOf(message.getMessageId())
                == ReceiverMessageState.DELIVERY_ACKNOWLEDGED.getValue());
        // The acknowledgement must also go out on the sender's status topic, addressed to the
        // peer.
        assertTrue(TestDevice.statusSent(backend, "popchat/client/status/" + peer, message.getMessageId(),
                ReceiverMessageState.DELIVERY_ACKNOWLEDGED.getValue()));
        TestDevice.await("the notification", () -> TestDevice.notificationWithText("Pushed hello") != null);
    }
}
