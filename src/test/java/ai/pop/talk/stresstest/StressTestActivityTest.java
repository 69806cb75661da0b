/*
 * Runs the stress-test screen end to end against a LocalBackend. A HomeActivity opens it through
 * AppNavigator, then the test fills in the count and delay fields and taps send. It then reads the
 * backend's message list and object store to confirm each message arrived with its recording.
 * launchFor captures the intent the host starts and builds the screen from it, so the screen gets
 * exactly what AppNavigator puts there. sent narrows the backend's messages to one conversation.
 */
package ai.pop.talk.stresstest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.pop.talk.HomeActivity;
import ai.pop.talk.R;
import ai.pop.talk.TestDevice;
import ai.pop.talk.app2.AppGlobals;
import ai.pop.talk.model.Conversation;
import ai.pop.talk.utils.AppNavigator;
import ai.pop.talk.utils.TalkUtils;
import ai.pop.talk.utils.TimeFormatter;

import android.content.Intent;
import android.widget.EditText;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import localbackend.LocalBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The developer stress test (issue 12, item 7): launched for a conversation, it sends the bundled
 * recording N times, each uploaded and sent through the message server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = TestDevice.SANDBOX)
public class StressTestActivityTest {

    @Test
    public void sendsThreeRecordedMessages() throws Exception {
        TestDevice.signIn();
        LocalBackend backend = TestDevice.connect();
        // The conversation is registered on the device before launch, since an unknown
        // conversation closes the screen, as the second test shows.
        Conversation conversation = TestDevice.registerConversationWith(TestDevice.newPeer());
        StressTestActivity screen = launchFor(conversation.getConversationId());
        // The screen shows the conversation id it was started with.
        assertEquals(conversation.getConversationId(),
                ((android.widget.TextView) screen.findViewById(R.id.stress_test_conversation_id)).getText().toString());

        ((EditText) screen.findViewById(R.id.stress_test_num_messages)).setText("3");
        ((EditText) screen.findViewById(R.id.stress_seconds_between_messages)).setText("0");
        // With three messages and zero seconds between them, a single click starts every send.
        screen.findViewById(R.id.stress_test_send_message).performClick();

        // The screen finishes straight after the click, so the sends go on without it; the await
        // then polls the backend until all three arrive.
        assertTrue(screen.isFinishing());
        TestDevice.await("three messages at the server", () -> sent(backend, conversation).size() == 3);
        List<String> durations = new ArrayList<>();
        for (JsonObject message : sent(backend, conversation)) {
            // Three messages holding all of 1:00, 2:00 and 3:00 means each carries a different
            // duration; the final check ignores their order.
            durations.add(message.get("duration").getAsString());
            // Each recording is looked up in the audio bucket under the message id plus .m4a.
            byte[] recording = backend.object(AppGlobals.serverEnv.getAudioFileBucketName(),
                    message.get("messageId").getAsString() + ".m4a");
            assertTrue("recording uploaded", recording != null && recording.length > 0);
        }
        assertTrue(durations.containsAll(java.util.Arrays.asList("1:00", "2:00", "3:00")));
    }

    /** A conversation the device does not hold closes the screen (it used to crash). */
    @Test
    public void unknownConversationClosesTheScreen() {
        TestDevice.signIn();
        assertTrue(launchFor("no-such-conversation").isFinishing());
    }

    private static StressTestActivity launchFor(String conversationId) {
        HomeActivity host = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Built here rather than loaded, so launchFor also works for an id the device does not
        // hold; only the id comes from the caller.
        Conversation conversation = new Conversation(conversationId, "Peer", null, TimeFormatter.nowUtcTimestamp(), false,
                TalkUtils.createParticipants("14155559999"));
        AppNavigator.launchStressTest(conversation, host);
        // Robolectric only records the started intent, so it is replayed into a new
        // StressTestActivity here.
        Intent started = shadowOf(host).getNextStartedActivity();
        return Robolectric.buildActivity(StressTestActivity.class, started).setup().get();
    }

    /**
     * Returns the backend's messages whose conversationId matches, in the backend's order; it is
     * called again on each poll so that it sees new arrivals.
     */
    private static List<JsonObject> sent(LocalBackend backend, Conversation conversation) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject message : backend.messages()) {
            if (conversation.getConversationId().equals(message.get("conversationId").getAsString())) {
                found.add(message);
            }
        }
        return found;
    }
}
