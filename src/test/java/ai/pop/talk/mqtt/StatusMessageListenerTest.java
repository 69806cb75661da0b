/*
 * Feeds raw MQTT payloads straight into a new StatusMessageListener, with no broker in between,
 * and checks what each one changes. Each test signs in and seeds the conversation cache and the
 * message database itself. It then calls onMessageArrived with JSON made by the app's own Gson, so
 * only the listener's parsing and handling are under test. Results are read from the cached
 * conversation's speaking state, the stored message status, or the message broadcast locally under
 * "status_message".
 */
package ai.pop.talk.mqtt;

import static org.junit.Assert.assertEquals;

import ai.pop.talk.TestDevice;
import ai.pop.talk.conversation.SpeakingState;
import ai.pop.talk.conversation2.ConversationCache;
import ai.pop.talk.database.PopDatabaseHelper;
import ai.pop.talk.model.ControlMessageType;
import ai.pop.talk.model.Conversation;
import ai.pop.talk.model.Message;
import ai.pop.talk.model.Participant;
import ai.pop.talk.model.StatusMessage;
import ai.pop.talk.statemachine.sender.SenderMessageState;
import ai.pop.talk.utils.TalkUtils;
import ai.pop.talk.utils.TimeFormatter;
import ai.pop.talk.utils.json.JsonUtils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = TestDevice.SANDBOX)
public class StatusMessageListenerTest {

    /** A status of a kind this app does not know is passed over: the message and conversation stay as they were. */
    @Test
    public void unknownStatusChangesNothing() throws Exception {
        TestDevice.signIn();
        String peer = TestDevice.newPeer();
        // A random id keeps this conversation apart from what other tests leave in the cache and
        // database.
        String conversationId = "conversation-" + UUID.randomUUID();
        Conversation conversation = new Conversation(conversationId, "Peer", null, TimeFormatter.nowUtcTimestamp(), false,
                TalkUtils.createParticipants(peer));
        // The listener finds the conversation through the cache, and the later comparison reads
        // the state from this same object.
        ConversationCache.getInstance().updateCaches(conversation);
        Message received = TestDevice.textFrom(peer, conversationId, "Hi");
        PopDatabaseHelper.getInstance().saveMessages(Collections.singletonList(received));
        // The state is captured before the status arrives; it must be unchanged afterwards.
        SpeakingState state = conversation.getConversationState();

        // The status value 42 is passed as is; both message ids point at the stored message, so
        // the listener has a real target it could wrongly change.
        new StatusMessageListener().onMessageArrived("popchat/client/status/" + TestDevice.ME, JsonUtils.getGson()
                .toJson(new StatusMessage(conversationId, peer, 42, null, received.getMessageId(), received.getMessageId()))
                .getBytes(StandardCharsets.UTF_8));

        assertEquals(state, conversation.getConversationState());
        assertEquals(received.getStatus(), TestDevice.statusOf(received.getMessageId()));
    }

    /** An empty status payload is passed over without throwing out of the MQTT callback. */
    @Test
    public void emptyStatusIsIgnored() {
        TestDevice.signIn();

        // A zero-length payload; the test passes as long as the call returns without throwing.
        new StatusMessageListener().onMessageArrived("popchat/client/status/" + TestDevice.ME, new byte[0]);
    }

    /**
     * A group's creator acknowledges its own CONVERSATION_CREATED: the acknowledged message it
     * hands on to the list still has the participants that the list's text names.
     */
    @Test
    public void deliveredGroupCreationKeepsItsParticipants() throws Exception {
        TestDevice.signIn();
        String conversationId = "group-" + UUID.randomUUID();
        List<Participant> participants = TalkUtils.createParticipants(TestDevice.newPeer());
        // A control message from this device whose ids all equal the group id, stored as already
        // SENT.
        Message created = new Message(conversationId, conversationId, null, TimeFormatter.nowUtcTimestamp(), TestDevice.ME,
                null, SenderMessageState.SENT.getValue(), conversationId, null, ControlMessageType.CONVERSATION_CREATED, 1);
        // Participants are set on the stored message so they can be compared after the broadcast.
        created.setParticipants(participants);
        ConversationCache.getInstance().updateCaches(new Conversation(conversationId, "Climbers", null,
                created.getMessageTime(), true, participants));
        PopDatabaseHelper.getInstance().saveMessages(Collections.singletonList(created));
        // One-element array so the anonymous receiver can hand its result out of the callback.
        Message[] acknowledged = new Message[1];
        // Registered before the status is delivered so the broadcast cannot arrive unheard.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                acknowledged[0] = intent.getParcelableExtra("message");
            }
        }, new IntentFilter("status_message"));

        // This device's own DELIVERED_ACKNOWLEDGED for the creation message, addressed by the
        // group id.
        new StatusMessageListener().onMessageArrived("popchat/client/status/" + TestDevice.ME, JsonUtils.getGson()
                .toJson(new StatusMessage(conversationId, TestDevice.ME, SenderMessageState.DELIVERED_ACKNOWLEDGED.getValue(),
                        null, conversationId, conversationId))
                .getBytes(StandardCharsets.UTF_8));

        TestDevice.await("the acknowledged message", () -> acknowledged[0] != null);
        assertEquals(ControlMessageType.CONVERSATION_CREATED, acknowledged[0].getType());
        // The participant list must survive being sent through the broadcast, not only the message
        // type.
        assertEquals(participants, acknowledged[0].getParticipants());
    }
}
