/*
 * Checks the catch-up that runs when the app returns to the foreground. A message sent from this
 * device is confirmed SENT, and then its MQTT connection is dropped. Meanwhile, another device
 * logged in as the peer publishes a heard status and a new text, and the test waits until the
 * backend has routed the text to this device. A fresh process lifecycle started with
 * ApplicationObserver then brings the app to the foreground. The test expects the heard status,
 * the missed text marked delivery-acknowledged, an acknowledgement published to the peer's status
 * topic, and a history request for received messages.
 */
package ai.pop.talk.conversation2;

import static org.junit.Assert.assertTrue;

import ai.pop.talk.TestDevice;
import ai.pop.talk.app2.AppGlobals;
import ai.pop.talk.foreground.ApplicationObserver;
import ai.pop.talk.model.Conversation;
import ai.pop.talk.model.Message;
import ai.pop.talk.statemachine.receiver.ReceiverMessageState;
import ai.pop.talk.statemachine.sender.SenderMessageState;
import ai.pop.talk.utils.TimeFormatter;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.LifecycleRegistry;

import com.google.gson.JsonObject;

import localbackend.LocalBackend;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * What happened while the device was offline reaches it when the app comes back to the foreground
 * (ApplicationObserver: HistorySync.syncStatuses through MessageHelper.saveCallHistory).
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = TestDevice.SANDBOX)
public class HistorySyncTest {

    @Test
    public void statusesAndMessagesMissedOfflineAreFetchedOnForeground() throws Exception {
        TestDevice.signIn();
        LocalBackend backend = TestDevice.connect();
        String peer = TestDevice.newPeer();
        // A second MQTT client that publishes as the peer; the finally block closes it even when
        // an assertion fails.
        MqttClient otherDevice = TestDevice.otherDevice(peer);
        try {
            // This device's message reached the peer; then the device went offline.
            Conversation conversation = TestDevice.registerConversationWith(peer);
            String conversationId = conversation.getConversationId();
            TestDevice.replyFromNotification(conversationId, "Call me");
            // Waits until the backend has delivered the reply to the peer, and uses that
            // delivery's payload to build the peer's status below.
            JsonObject sent = TestDevice.awaitDeliveryTo(backend, peer);
            String sentId = sent.get("messageId").getAsString();
            // The sender state must reach SENT before going offline, so that HEARD can later
            // arrive only from the history.
            TestDevice.await("SENT", () -> TestDevice.statusOf(sentId) == SenderMessageState.SENT.getValue());
            TimeFormatter.saveStatusHistoryCallTime();
            // Drops this device's MQTT connection, so the status and the answer below cannot
            // arrive live.
            AppGlobals.getSpeechHandler().mqttManager.disconnectAndInitialize();

            // Meanwhile the peer hears it and answers.
            TestDevice.publish(otherDevice, "popchat/client/status/" + TestDevice.ME,
                    TestDevice.statusFrom(peer, sent, ReceiverMessageState.HEARD_ACKNOWLEDGED));
            Message answer = TestDevice.textFrom(peer, conversationId, "Calling now");
            TestDevice.publish(otherDevice, "popchat/message", answer);
            // The answer is known to be waiting at the backend for this device before the
            // foreground catch-up starts.
            TestDevice.await("the answer routed while offline", () -> routedTo(backend, TestDevice.ME, answer.getMessageId()));

            comeToForeground();

            // The sender side must move to HEARD_ACKNOWLEDGED, which can only come from the status
            // history fetched on foreground.
            TestDevice.await("HEARD from the status history", () -> TestDevice.statusOf(sentId)
                    == SenderMessageState.HEARD_ACKNOWLEDGED.getValue());
            TestDevice.await("the missed answer, acknowledged", () -> TestDevice.statusOf(answer.getMessageId())
                    == ReceiverMessageState.DELIVERY_ACKNOWLEDGED.getValue());
            // This device must also tell the peer, on the peer's status topic, that the missed
            // answer was delivered.
            assertTrue(TestDevice.statusSent(backend, "popchat/client/status/" + peer, answer.getMessageId(),
                    ReceiverMessageState.DELIVERY_ACKNOWLEDGED.getValue()));
            // The catch-up must have asked the backend for this user's received history with
            // status=0.
            assertTrue(backend.requests().contains("GET /conversation/history/" + TestDevice.ME + "/received?status=0"));
        } finally {
            otherDevice.disconnect();
            otherDevice.close();
        }
    }

    /** The process lifecycle tells the app's observer that the app is in the foreground again. */
    private static void comeToForeground() {
        // A one-element array lets the owner lambda hand back the registry, which is created after
        // the lambda and needs that owner.
        LifecycleRegistry[] lifecycle = new LifecycleRegistry[1];
        LifecycleOwner process = () -> lifecycle[0];
        lifecycle[0] = new LifecycleRegistry(process);
        lifecycle[0].addObserver(new ApplicationObserver());
        // ON_START from a fresh registry is what makes the observer treat the app as foregrounded.
        lifecycle[0].handleLifecycleEvent(Lifecycle.Event.ON_START);
    }

    private static boolean routedTo(LocalBackend backend, String userId, String messageId) {
        // True when any routed delivery went to the given user's device topic with a payload
        // carrying the given message id.
        for (JsonObject delivery : backend.routed()) {
            if (("popchat/device/" + userId).equals(delivery.get("topic").getAsString())
                    && messageId.equals(delivery.getAsJsonObject("payload").get("messageId").getAsString())) {
                return true;
            }
        }
        return false;
    }
}
