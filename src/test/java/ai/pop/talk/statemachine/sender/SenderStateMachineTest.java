/*
 * Checks that the sender state machine does not move a message backwards when acknowledgements
 * arrive out of order. A SENT message is saved directly, then heard is dispatched and awaited. The
 * delivered acknowledgement is then dispatched twice, once as the state's event and once as a new
 * DeliveredAckHandler, each against its own freshly loaded SenderMessage.
 */
package ai.pop.talk.statemachine.sender;

import static org.junit.Assert.assertEquals;

import ai.pop.talk.TestDevice;
import ai.pop.talk.database.PopDatabaseHelper;
import ai.pop.talk.model.Message;
import ai.pop.talk.utils.TimeFormatter;

import java.util.Collections;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = TestDevice.SANDBOX)
public class SenderStateMachineTest {

    @Before
    public void setUp() {
        TestDevice.signIn();
    }

    /**
     * Acknowledgements may come out of order: heard may come straight after sent, and a delivered
     * acknowledgement that comes after heard, live (MQTT) or from the status history, leaves the
     * message heard.
     */
    @Test
    public void lateDeliveredAcknowledgementDoesNotUndoHeard() throws Exception {
        // A random id keeps this row apart from any other in the database; it is passed as both of
        // the first two constructor arguments and inside the conversation id.
        String id = UUID.randomUUID().toString();
        PopDatabaseHelper.getInstance().saveMessages(Collections.singletonList(new Message(id, id, null,
                TimeFormatter.nowUtcTimestamp(), TestDevice.ME, null, SenderMessageState.SENT.getValue(),
                "conversation-" + id, null, null, null, 1, "Out of order")));

        // Heard is dispatched while the message is still SENT, skipping delivered entirely.
        SenderMessageDispatcher.dispatch(SenderMessageState.HEARD_ACKNOWLEDGED.getEvent(),
                PopDatabaseHelper.getInstance().getSenderMessage(id));
        TestDevice.await("HEARD", () -> TestDevice.statusOf(id) == SenderMessageState.HEARD_ACKNOWLEDGED.getValue());

        // The two separate loads stand for the live and history sources of a late delivered
        // acknowledgement; the asserts check both in-memory objects as well as the stored status.
        SenderMessage live = PopDatabaseHelper.getInstance().getSenderMessage(id);
        SenderMessageDispatcher.dispatch(SenderMessageState.DELIVERED_ACKNOWLEDGED.getEvent(), live);
        SenderMessage fromHistory = PopDatabaseHelper.getInstance().getSenderMessage(id);
        SenderMessageDispatcher.dispatch(new DeliveredAckHandler(), fromHistory);

        assertEquals(SenderMessageState.HEARD_ACKNOWLEDGED, live.getState());
        assertEquals(SenderMessageState.HEARD_ACKNOWLEDGED, fromHistory.getState());
        assertEquals(SenderMessageState.HEARD_ACKNOWLEDGED.getValue(), TestDevice.statusOf(id));
    }
}
