/*
 * Tests MessageQueue's storage and bookkeeping over a Room MsgQueueDatabase. Each test instance
 * has its own database name, and closing then reopening that database stands for a restart, so a
 * fresh MessageQueue sees only what was stored. Items are either sender messages or statuses with
 * a topic. nextPending hands out items not marked in flight, remove deletes an item from storage,
 * and resetInFlight makes in-flight items due again. enqueue refuses an item already queued,
 * including one loaded from storage.
 */
package ai.pop.talk.mqtt.sender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ai.pop.talk.TestDevice;
import ai.pop.talk.model.Message;
import ai.pop.talk.model.StatusMessage;
import ai.pop.talk.statemachine.sender.SenderMessage;
import ai.pop.talk.statemachine.sender.SenderMessageState;
import ai.pop.talk.utils.TimeFormatter;
import ai.pop.talk.utils.json.JsonUtils;

import android.arch.persistence.room.Room;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = TestDevice.SANDBOX)
public class MessageQueueTest {

    /**
     * Random per instance, and JUnit makes a new instance for each test, so no test reopens
     * another's database.
     */
    private final String databaseName = "msg_queue_" + UUID.randomUUID();

    @Before
    public void setUp() {
        TestDevice.signIn();
    }

    /** What is queued but not yet sent is found again after a restart, until it is removed. */
    @Test
    public void queuedMessagesOutliveARestartUntilRemoved() {
        QueuedMessage message = QueuedMessage.fromSenderMessage(senderMessage());
        // The status is queued with its topic, which must survive the restart as given.
        QueuedMessage status = QueuedMessage.fromStatusMessage(statusMessage(), "popchat/client/status/14155550999");
        MsgQueueDatabase database = openDatabase();
        MessageQueue queue = new MessageQueue(database);
        assertTrue(queue.enqueue(message));
        assertTrue(queue.enqueue(status));
        // Closed so the next queue must rebuild its contents from storage alone.
        database.close();

        database = openDatabase();
        Map<String, QueuedMessage> restored = new HashMap<>();
        MessageQueue restarted = new MessageQueue(database);
        // nextPending skips in-flight items, so marking each one as it is taken lets the loop move
        // on and end at null.
        for (QueuedMessage pending = restarted.nextPending(); pending != null; pending = restarted.nextPending()) {
            restored.put(pending.getId(), pending);
            pending.setInFlight(true);
        }
        // Both items come back, each under its own id.
        assertEquals(2, restored.size());
        QueuedMessage restoredMessage = restored.get(message.getId());
        assertEquals(QueuedMessageType.SENDER_MESSAGE, restoredMessage.getType());
        // The message goes out as SENT, the state the receiving device takes it in.
        assertEquals(SenderMessageState.SENT.getValue(),
                JsonUtils.getGson().fromJson(restoredMessage.getJson(), SenderMessage.class).getStatus());
        assertEquals("popchat/client/status/14155550999", restored.get(status.getId()).getTopic());
        // Only the message is removed; reopening must then find the status alone.
        assertTrue(restarted.remove(restoredMessage));
        database.close();

        database = openDatabase();
        MessageQueue afterRemoval = new MessageQueue(database);
        assertEquals(1, afterRemoval.size());
        assertEquals(status.getId(), afterRemoval.nextPending().getId());
        database.close();
    }

    /**
     * A message is queued once; the one in flight is passed over until the connection is renewed
     * (resetInFlight), when it is due again.
     */
    @Test
    public void messageIsQueuedOnceAndInFlightOneIsSkippedUntilReset() {
        MsgQueueDatabase database = openDatabase();
        MessageQueue queue = new MessageQueue(database);
        SenderMessage sent = senderMessage();
        assertTrue(queue.enqueue(QueuedMessage.fromSenderMessage(sent)));
        // A second QueuedMessage built from the same sender message is refused, so duplicates are
        // detected by the message, not by the wrapper object.
        assertFalse(queue.enqueue(QueuedMessage.fromSenderMessage(sent)));

        QueuedMessage inFlight = queue.nextPending();
        inFlight.setInFlight(true);
        // With the only item in flight, nothing is due.
        assertNull(queue.nextPending());
        assertFalse(queue.hasPending());

        queue.resetInFlight();
        // The very same object comes back after the reset, so the queue hands out the items it
        // holds in memory.
        assertSame(inFlight, queue.nextPending());
        database.close();
    }

    /** A message still stored from before a restart is not queued a second time when it is sent again. */
    @Test
    public void messageStoredBeforeARestartIsNotQueuedAgain() {
        SenderMessage sent = senderMessage();
        MsgQueueDatabase database = openDatabase();
        assertTrue(new MessageQueue(database).enqueue(QueuedMessage.fromSenderMessage(sent)));
        database.close();

        database = openDatabase();
        MessageQueue restarted = new MessageQueue(database);
        // The duplicate check also covers items loaded from storage, not only those queued since
        // opening.
        assertFalse(restarted.enqueue(QueuedMessage.fromSenderMessage(sent)));
        // The refused enqueue leaves the single stored item as the whole queue.
        assertEquals(1, restarted.size());
        database.close();
    }

    private MsgQueueDatabase openDatabase() {
        return Room.databaseBuilder(RuntimeEnvironment.getApplication(), MsgQueueDatabase.class, databaseName)
                .allowMainThreadQueries()
                .build();
    }

    private static SenderMessage senderMessage() {
        String id = UUID.randomUUID().toString();
        // Built in SEND_INITIATED; the restart test shows its queued JSON reads SENT.
        return new SenderMessage(new Message(id, id, null, TimeFormatter.nowUtcTimestamp(), TestDevice.ME, null,
                SenderMessageState.SEND_INITIATED.getValue(), "conversation-1", null, null, null, 1, "Queued"));
    }

    private static StatusMessage statusMessage() {
        return new StatusMessage("conversation-1", TestDevice.ME, 3, null, "received-1", "received-1");
    }
}
