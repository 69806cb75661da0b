package ai.pop.talk.mqtt.sender;

import ai.pop.talk.app2.TaskRunner;
import ai.pop.talk.conversation2.MqttClient;
import ai.pop.talk.model.StatusMessage;
import ai.pop.talk.statemachine.sender.SenderMessage;
import ai.pop.talk.utils.MessageWorkflow;
import ai.pop.talk.utils.json.JsonUtils;

import com.amazonaws.mobileconnectors.iot.AWSIotMqttMessageDeliveryCallback.MessageDeliveryStatus;
import com.appscope.prefs.AppContextHolder;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

/**
 * Sends outgoing messages and status messages over MQTT through the persistent MessageQueue, so
 * nothing is lost while offline or across restarts.
 *
 * Every message is first stored in the queue, then published one at a time, oldest first, while
 * the MqttClient is connected. A published message leaves the queue when the broker acknowledges
 * it; then MessageWorkflow hears of it (onMessageSent for a message, onStatusMessageDelivered for
 * a status). A status whose publish fails is reported with Fail and, like a failed message, stays
 * queued and is published again later: after a short pause, on the next enqueue or when the client
 * (re)connects.
 *
 * Topics: messages go to MESSAGE_TOPIC (the backend routes them to the devices of the
 * conversation); delivery and heard acknowledgements go to the original sender's status topic
 * "popchat/client/status/&lt;senderId&gt;"; other statuses to the topic given to publish.
 *
 * The queue (a Room database) is only used on this sender's own worker thread.
 */
public class MqttSender {
    /** Topic of outgoing messages. */
    public static final String MESSAGE_TOPIC = "popchat/message";
    /** Prefix of a user's status topic, which MqttClient subscribes to for its own user id. */
    public static final String CLIENT_STATUS_TOPIC_PREFIX = "popchat/client/status/";

    private static final long SEND_DELAY_MILLIS = 250;
    private static final long RETRY_DELAY_SECONDS = 5;
    private static final long PUBLISH_TIMEOUT_SECONDS = 30;

    private final MqttClient client;
    private final ScheduledExecutorService worker;
    private volatile Thread workerThread;

    /** Hears about messages the broker accepted. */
    private final MessageEventListener deliveryListener = new MessageEventListener() {
        @Override
        public void onStatusMessage(StatusMessage statusMessage) {
            MessageWorkflow.onStatusMessageDelivered(statusMessage, MessageDeliveryStatus.Success);
        }

        @Override
        public void onSenderMessage(SenderMessage senderMessage) {
            TaskRunner.runSerial("onMessageSent", () -> MessageWorkflow.onMessageSent(senderMessage, MessageDeliveryStatus.Success));
        }
    };

    // Worker thread only.
    private MessageQueue queue;
    private QueuedMessage inFlight;

    public MqttSender(MqttClient client) throws Exception {
        this.client = client;
        this.worker = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r, "MqttSender");
            thread.setDaemon(true);
            workerThread = thread;
            return thread;
        });
        client.connectionSubject.subscribe(connected -> worker.execute(() -> onConnectionChanged(connected)));
        // Loads the queue and sends what an earlier run left in it.
        worker.execute(this::drain);
    }

    /**
     * The MQTT client this sender publishes through.
     */
    public MqttClient getHandler() {
        return client;
    }

    /**
     * Queues the message (its SENT copy) for sending. Returns false when it was not queued, e.g.
     * because this message was queued before.
     */
    public boolean enqueue(SenderMessage message) {
        QueuedMessage queuedMessage = QueuedMessage.fromSenderMessage(message);
        boolean queued = onWorker(() -> queue().enqueue(queuedMessage));
        // The caller stores SEND_INITIATED once this returns true; sending a moment later keeps a
        // fast acknowledgement (and the SENT state it brings) from being overwritten by it.
        worker.schedule(this::drain, SEND_DELAY_MILLIS, TimeUnit.MILLISECONDS);
        return queued;
    }

    /**
     * Sends a status about a received message (delivered, heard) to the status topic of
     * recipientId, the user who sent that message.
     */
    public void sendStatus(StatusMessage statusMessage, String recipientId) {
        publish(statusMessage, CLIENT_STATUS_TOPIC_PREFIX + recipientId);
    }

    /**
     * Queues the status for sending to topic.
     */
    public void publish(StatusMessage statusMessage, String topic) {
        QueuedMessage queuedMessage = QueuedMessage.fromStatusMessage(statusMessage, topic);
        worker.execute(() -> {
            if (!queue().enqueue(queuedMessage)) {
                Timber.d("Status message %s already queued", queuedMessage.getId());
            }
            drain();
        });
    }

    // ---- worker thread ----------------------------------------------------------------------

    private MessageQueue queue() {
        if (queue == null) {
            queue = new MessageQueue(AppContextHolder.getContext());
        }
        return queue;
    }

    private void onConnectionChanged(boolean connected) {
        Timber.d("MqttSender: connected %s", connected);
        // Whatever was in flight on the old connection is sent again.
        inFlight = null;
        queue().resetInFlight();
        if (connected) {
            drain();
        }
    }

    /**
     * Publishes the oldest pending message unless one is in flight or the client is not connected
     * (then a reconnect is requested).
     */
    private void drain() {
        if (inFlight != null) {
            return;
        }
        QueuedMessage next = queue().nextPending();
        if (next == null) {
            return;
        }
        if (!client.isReadyToPublish()) {
            // Something waits to be sent: ask for a connection; its Connected event drains again.
            client.attemptReconnect();
            return;
        }
        String topic = next.getType() == QueuedMessageType.SENDER_MESSAGE ? MESSAGE_TOPIC : next.getTopic();
        if (next.getType() == null || topic == null) {
            Timber.w("Dropping queued message %s of type %s with no topic", next.getId(), next.getTypeName());
            queue().remove(next);
            drain();
            return;
        }
        next.setInFlight(true);
        inFlight = next;
        try {
            client.publish(topic, next.getJson(), next.getId(), new MqttClient.PublishCallback() {
                @Override
                public void onSuccess() {
                    worker.execute(() -> onPublished(next, true));
                }

                @Override
                public void onFailure() {
                    worker.execute(() -> onPublished(next, false));
                }
            });
        } catch (RuntimeException e) {
            Timber.w(e, "Publish of %s failed", next.getId());
            onPublished(next, false);
            return;
        }
        // A publish that the connection loses may never call back: give up on the attempt after a
        // while so the queue does not stall.
        worker.schedule(() -> {
            if (inFlight == next) {
                Timber.w("No publish result for %s", next.getId());
                onPublished(next, false);
            }
        }, PUBLISH_TIMEOUT_SECONDS, TimeUnit.SECONDS);
    }

    private void onPublished(QueuedMessage message, boolean delivered) {
        if (inFlight == message) {
            inFlight = null;
        }
        if (delivered) {
            // A second success for a message sent twice finds it removed already and is not
            // reported again.
            if (queue().remove(message)) {
                notifyDelivered(message);
            }
            drain();
        } else {
            message.setInFlight(false);
            if (message.getType() == QueuedMessageType.STATUS_MESSAGE) {
                StatusMessage statusMessage = JsonUtils.getGson().fromJson(message.getJson(), StatusMessage.class);
                MessageWorkflow.onStatusMessageDelivered(statusMessage, MessageDeliveryStatus.Fail);
            }
            worker.schedule(this::drain, RETRY_DELAY_SECONDS, TimeUnit.SECONDS);
        }
    }

    private void notifyDelivered(QueuedMessage message) {
        try {
            if (message.getType() == QueuedMessageType.SENDER_MESSAGE) {
                deliveryListener.onSenderMessage(JsonUtils.getGson().fromJson(message.getJson(), SenderMessage.class));
            } else {
                deliveryListener.onStatusMessage(JsonUtils.getGson().fromJson(message.getJson(), StatusMessage.class));
            }
        } catch (RuntimeException e) {
            Timber.w(e, "Delivery handling failed for %s", message.getId());
        }
    }

    /**
     * Runs the task on the worker thread and waits for its result.
     */
    private <T> T onWorker(Callable<T> task) {
        try {
            if (Thread.currentThread() == workerThread) {
                return task.call();
            }
            Future<T> future = worker.submit(task);
            return future.get();
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new RuntimeException(cause);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
