package ai.pop.talk.mqtt;

import static org.junit.Assert.assertEquals;

import ai.pop.talk.TestDevice;
import ai.pop.talk.conversation.SpeakingState;
import ai.pop.talk.conversation2.ConversationCache;
import ai.pop.talk.database.PopDatabaseHelper;
import ai.pop.talk.model.Conversation;
import ai.pop.talk.model.Message;
import ai.pop.talk.model.StatusMessage;
import ai.pop.talk.utils.TalkUtils;
import ai.pop.talk.utils.TimeFormatter;
import ai.pop.talk.utils.json.JsonUtils;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = TestDevice.SANDBOX)
public class StatusMessageListenerTest {

    /** A status of a kind this app does not know is passed over: the message and conversation stay as they were. */
    @Test
    public void unknownStatusChangesNothing() throws Exception {
        TestDevice.signIn();
        String peer = TestDevice.newPeer();
        String conversationId = "conversation-" + UUID.randomUUID();
        Conversation conversation = new Conversation(conversationId, "Peer", null, TimeFormatter.nowUtcTimestamp(), false,
                TalkUtils.createParticipants(peer));
        ConversationCache.getInstance().updateCaches(conversation);
        Message received = TestDevice.textFrom(peer, conversationId, "Hi");
        PopDatabaseHelper.getInstance().saveMessages(Collections.singletonList(received));
        SpeakingState state = conversation.getConversationState();

        new StatusMessageListener().onMessageArrived("popchat/client/status/" + TestDevice.ME, JsonUtils.getGson()
                .toJson(new StatusMessage(conversationId, peer, 42, null, received.getMessageId(), received.getMessageId()))
                .getBytes(StandardCharsets.UTF_8));

        assertEquals(state, conversation.getConversationState());
        assertEquals(received.getStatus(), TestDevice.statusOf(received.getMessageId()));
    }
}
