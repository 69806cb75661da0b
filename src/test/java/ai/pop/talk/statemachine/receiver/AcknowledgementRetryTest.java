/*
 * Feeds publish outcomes for a received text's acknowledgements straight into
 * MessageWorkflow.onStatusMessageDelivered, without a broker, and checks the status stored for
 * that message after each step. The message must be saved first because every check reads its
 * stored status back through TestDevice.statusOf. Each check is polled with TestDevice.await
 * rather than read once, so the update need not have landed when the call returns.
 */
package ai.pop.talk.statemachine.receiver;

import ai.pop.talk.TestDevice;
import ai.pop.talk.database.PopDatabaseHelper;
import ai.pop.talk.model.Message;
import ai.pop.talk.model.StatusMessage;
import ai.pop.talk.utils.MessageHelper;
import ai.pop.talk.utils.MessageWorkflow;

import com.amazonaws.mobileconnectors.iot.AWSIotMqttMessageDeliveryCallback.MessageDeliveryStatus;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The outcome of publishing a delivered or heard acknowledgement (MqttSender reports it to
 * MessageWorkflow.onStatusMessageDelivered) moves the received message on: a failure is noted, a
 * failed retry changes nothing, and a later success completes it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = TestDevice.SANDBOX)
public class AcknowledgementRetryTest {

    @Before
    public void setUp() {
        // Runs before each test; the status messages below are built with TestDevice.ME as their
        // author.
        TestDevice.signIn();
    }

    @Test
    public void failedAcknowledgementsAreCompletedByALaterSuccess() throws Exception {
        // Stored before any outcome arrives, since every check reads the status back by this
        // message id.
        Message received = TestDevice.textFrom(TestDevice.newPeer(), "conversation-ack", "Ack me");
        PopDatabaseHelper.getInstance().saveMessages(Collections.singletonList(received));
        String id = received.getMessageId();

        // The same delivered acknowledgement object is reused for every outcome below, as a
        // republished retry would be.
        StatusMessage delivered = MessageHelper.buildStatusMessage(new ReceiverMessage(received),
                ReceiverMessageState.DELIVERY_ACKNOWLEDGED, TestDevice.ME);
        MessageWorkflow.onStatusMessageDelivered(delivered, MessageDeliveryStatus.Fail);
        // A first failure moves the stored row to DELIVERY_ACKNOWLEDGE_FAILED.
        TestDevice.await("DELIVERY_ACKNOWLEDGE_FAILED", () -> TestDevice.statusOf(id)
                == ReceiverMessageState.DELIVERY_ACKNOWLEDGE_FAILED.getValue());
        // A second failure must leave the row failed, and only the success after it lifts it to
        // DELIVERY_ACKNOWLEDGED; the await checks only that end state.
        MessageWorkflow.onStatusMessageDelivered(delivered, MessageDeliveryStatus.Fail);
        MessageWorkflow.onStatusMessageDelivered(delivered, MessageDeliveryStatus.Success);
        TestDevice.await("DELIVERY_ACKNOWLEDGED", () -> TestDevice.statusOf(id)
                == ReceiverMessageState.DELIVERY_ACKNOWLEDGED.getValue());

        // The user listens to it (HeardMessageReceiver stores HEARD, then acknowledges it).
        PopDatabaseHelper.getInstance().updateMessageStatus(ReceiverMessageState.HEARD.getValue(), id);
        // Built only after the row is HEARD; the heard path then repeats fail followed by success,
        // without the extra failed retry.
        StatusMessage heard = MessageHelper.buildStatusMessage(new ReceiverMessage(received),
                ReceiverMessageState.HEARD_ACKNOWLEDGED, TestDevice.ME);
        MessageWorkflow.onStatusMessageDelivered(heard, MessageDeliveryStatus.Fail);
        TestDevice.await("HEARD_ACKNOWLEDGE_FAILED", () -> TestDevice.statusOf(id)
                == ReceiverMessageState.HEARD_ACKNOWLEDGE_FAILED.getValue());
        MessageWorkflow.onStatusMessageDelivered(heard, MessageDeliveryStatus.Success);
        TestDevice.await("HEARD_ACKNOWLEDGED", () -> TestDevice.statusOf(id)
                == ReceiverMessageState.HEARD_ACKNOWLEDGED.getValue());
    }
}
