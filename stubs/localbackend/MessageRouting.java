// Local stand-in for the app's backend (message side): routes what devices publish on the MQTT
// broker to the devices that should get it and keeps messages and statuses for the history API.
package localbackend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptPublishMessage;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Topics (as the app uses them): a device publishes its messages (SenderMessage JSON) on
 * "popchat/message"; each other participant of the message's conversation gets it on
 * "popchat/device/&lt;userId&gt;", the topic its MqttClient subscribes to, in the same JSON (which
 * the receiver reads as a ReceiverMessage). Statuses (StatusMessage JSON) go from device to device
 * on "popchat/client/status/&lt;userId&gt;" and "popchat/status/conversation/&lt;id&gt;" through
 * the broker itself; they are read here to keep each recipient's status of each message
 * (3 delivered, 4 heard acknowledged, 5 heard, 1000 deleted), which the history endpoints answer
 * from.
 */
final class MessageRouting extends AbstractInterceptHandler {
    static final String MESSAGE_TOPIC = "popchat/message";
    static final String DEVICE_TOPIC_PREFIX = "popchat/device/";
    static final String CLIENT_STATUS_TOPIC_PREFIX = "popchat/client/status/";
    static final String CONVERSATION_STATUS_TOPIC_PREFIX = "popchat/status/conversation/";

    static final int STATUS_ROUTED = 0;
    static final int STATUS_DELIVERED = 3;
    static final int STATUS_HEARD_ACK = 4;
    static final int STATUS_HEARD = 5;
    static final int STATUS_DELETED = 1000;

    private static final Logger LOG = Logger.getLogger("localbackend");

    /** A message as stored: the JSON its sender published and where it went. */
    static final class StoredMessage {
        final String messageId;
        final String conversationId;
        final String senderId;
        final JsonObject json;
        final long storedAt;
        /** Recipient id to its latest status; recipients in routing order. */
        final Map<String, Integer> recipientStatus = new LinkedHashMap<>();
        /** Recipient id to the server time of its latest status. */
        final Map<String, Long> statusTime = new LinkedHashMap<>();
        boolean deleted;

        StoredMessage(String messageId, String conversationId, String senderId, JsonObject json, long storedAt) {
            this.messageId = messageId;
            this.conversationId = conversationId;
            this.senderId = senderId;
            this.json = json;
            this.storedAt = storedAt;
        }
    }

    private final LocalBackend backend;
    /** Message id to message, in arrival order. Guarded by this. */
    private final Map<String, StoredMessage> messages = new LinkedHashMap<>();

    MessageRouting(LocalBackend backend) {
        this.backend = backend;
    }

    @Override
    public String getID() {
        return "localbackend-routing";
    }

    @Override
    public Class<?>[] getInterceptedMessageTypes() {
        return new Class<?>[]{InterceptPublishMessage.class};
    }

    @Override
    public void onPublish(InterceptPublishMessage msg) {
        String topic = msg.getTopicName();
        String payload;
        try {
            payload = msg.getPayload().toString(StandardCharsets.UTF_8);
        } finally {
            // Each handler gets its own retained copy of the message and must release it.
            msg.getPayload().release();
        }
        try {
            if (MESSAGE_TOPIC.equals(topic)) {
                onMessage(payload, false);
            } else if (topic.startsWith(CLIENT_STATUS_TOPIC_PREFIX) || topic.startsWith(CONVERSATION_STATUS_TOPIC_PREFIX)) {
                onStatus(topic, payload);
            }
        } catch (RuntimeException e) {
            LOG.log(Level.WARNING, "could not handle a publish on " + topic, e);
        }
    }

    /**
     * Stores the message and delivers it to every other participant, or to every participant,
     * the sender included, with toSender. A message published again (same id) goes again only to
     * the recipients that have not acknowledged it.
     */
    void onMessage(String payload, boolean toSender) {
        JsonObject json = parseObject(payload);
        String messageId = string(json, "messageId");
        String conversationId = string(json, "conversationId");
        String senderId = string(json, "senderId");
        if (isEmpty(messageId) || isEmpty(conversationId) || isEmpty(senderId)) {
            LOG.warning("unroutable message (messageId, conversationId and senderId are required): " + payload);
            return;
        }
        Set<String> recipients = new LinkedHashSet<>(backend.participantIds(conversationId));
        if (recipients.isEmpty()) {
            // A control message about a conversation the backend was not told of names its members.
            recipients.addAll(LocalBackend.participantIds(json));
        }
        if (!toSender) {
            recipients.remove(senderId);
        }
        if (recipients.isEmpty()) {
            LOG.warning("unroutable message (no other participant in conversation " + conversationId + "): " + payload);
            return;
        }
        List<String> targets = new ArrayList<>();
        synchronized (this) {
            StoredMessage stored = messages.get(messageId);
            if (stored == null) {
                stored = new StoredMessage(messageId, conversationId, senderId, json, System.currentTimeMillis());
                messages.put(messageId, stored);
            }
            for (String recipient : recipients) {
                Integer status = stored.recipientStatus.get(recipient);
                if (status == null) {
                    stored.recipientStatus.put(recipient, STATUS_ROUTED);
                    stored.statusTime.put(recipient, stored.storedAt);
                    status = STATUS_ROUTED;
                }
                if (status == STATUS_ROUTED && !stored.deleted) {
                    targets.add(recipient);
                }
            }
        }
        for (String recipient : targets) {
            backend.publish(DEVICE_TOPIC_PREFIX + recipient, payload);
        }
    }

    /** Keeps the status and, when it acknowledges a stored message, that recipient's status. */
    void onStatus(String topic, String payload) {
        JsonObject json = parseObject(payload);
        backend.recordStatus(topic, json);
        int status = json.has("status") && json.get("status").isJsonPrimitive() ? json.get("status").getAsInt() : Integer.MIN_VALUE;
        String actor = string(json, "senderId");
        synchronized (this) {
            StoredMessage stored = find(string(json, "messageId"), string(json, "parentMessageId"));
            if (stored == null) {
                return;
            }
            if (status == STATUS_DELETED) {
                stored.deleted = true;
                return;
            }
            if (actor == null || !stored.recipientStatus.containsKey(actor)) {
                return;
            }
            if (rank(status) > rank(stored.recipientStatus.get(actor))) {
                stored.recipientStatus.put(actor, status);
                stored.statusTime.put(actor, System.currentTimeMillis());
            }
        }
    }

    /**
     * Marks the message deleted and tells each recipient on its status topic, as the app's
     * StatusMessageListener expects (status 1000). Returns false for an unknown message.
     */
    boolean delete(String messageId) {
        StoredMessage stored;
        List<String> recipients;
        synchronized (this) {
            stored = messages.get(messageId);
            if (stored == null) {
                return false;
            }
            stored.deleted = true;
            recipients = new ArrayList<>(stored.recipientStatus.keySet());
        }
        JsonObject status = new JsonObject();
        status.addProperty("conversationId", stored.conversationId);
        status.addProperty("senderId", stored.senderId);
        status.addProperty("status", STATUS_DELETED);
        status.addProperty("timestamp", LocalBackend.formatTime(System.currentTimeMillis()));
        status.addProperty("messageId", stored.messageId);
        status.addProperty("parentMessageId", string(stored.json, "parentMessageId"));
        for (String recipient : recipients) {
            backend.publish(CLIENT_STATUS_TOPIC_PREFIX + recipient, status.toString());
        }
        return true;
    }

    /** Received messages of userId, each with that user's status; only those with status wanted when it is given. */
    synchronized List<JsonObject> received(String userId, Integer wanted) {
        List<JsonObject> result = new ArrayList<>();
        for (StoredMessage stored : messages.values()) {
            Integer status = stored.recipientStatus.get(userId);
            if (stored.deleted || status == null || (wanted != null && status.intValue() != wanted)) {
                continue;
            }
            result.add(withStatus(stored, status, stored.statusTime.get(userId)));
        }
        return result;
    }

    /** Every message userId sent or received; sent ones carry their furthest recipient status. */
    synchronized List<JsonObject> history(String userId) {
        List<JsonObject> result = new ArrayList<>();
        for (StoredMessage stored : messages.values()) {
            if (stored.deleted) {
                continue;
            }
            if (userId.equals(stored.senderId)) {
                String furthest = furthestRecipient(stored, Long.MIN_VALUE);
                int status = furthest == null ? STATUS_ROUTED : senderStatus(stored.recipientStatus.get(furthest));
                result.add(withStatus(stored, status, furthest == null ? null : stored.statusTime.get(furthest)));
            } else if (stored.recipientStatus.containsKey(userId)) {
                result.add(withStatus(stored, stored.recipientStatus.get(userId), stored.statusTime.get(userId)));
            }
        }
        return result;
    }

    /**
     * Messages userId sent whose status was acknowledged (delivered or heard) after sinceMillis,
     * each with the furthest such status as the sender's state (3 delivered, 4 heard).
     */
    synchronized List<JsonObject> statusHistory(String userId, long sinceMillis) {
        List<JsonObject> result = new ArrayList<>();
        for (StoredMessage stored : messages.values()) {
            if (!userId.equals(stored.senderId)) {
                continue;
            }
            String furthest = furthestRecipient(stored, sinceMillis);
            if (furthest != null) {
                result.add(withStatus(stored, senderStatus(stored.recipientStatus.get(furthest)), stored.statusTime.get(furthest)));
            }
        }
        return result;
    }

    synchronized List<JsonObject> all() {
        List<JsonObject> result = new ArrayList<>();
        for (StoredMessage stored : messages.values()) {
            JsonObject copy = stored.json.deepCopy();
            JsonObject recipients = new JsonObject();
            for (Map.Entry<String, Integer> entry : stored.recipientStatus.entrySet()) {
                recipients.addProperty(entry.getKey(), entry.getValue());
            }
            copy.add("recipientStatus", recipients);
            copy.addProperty("deleted", stored.deleted);
            result.add(copy);
        }
        return Collections.unmodifiableList(result);
    }

    synchronized void clear() {
        messages.clear();
    }

    // ---------------------------------------------------------------------------------------------

    private StoredMessage find(String messageId, String parentMessageId) {
        StoredMessage stored = messageId == null ? null : messages.get(messageId);
        if (stored == null && parentMessageId != null) {
            stored = messages.get(parentMessageId);
        }
        return stored;
    }

    /** The recipient with the furthest acknowledged status set after sinceMillis, or null. */
    private static String furthestRecipient(StoredMessage stored, long sinceMillis) {
        String furthest = null;
        for (Map.Entry<String, Integer> entry : stored.recipientStatus.entrySet()) {
            int status = entry.getValue();
            if (status == STATUS_ROUTED || stored.statusTime.get(entry.getKey()) <= sinceMillis) {
                continue;
            }
            if (furthest == null || rank(status) > rank(stored.recipientStatus.get(furthest))) {
                furthest = entry.getKey();
            }
        }
        return furthest;
    }

    /** A recipient's status as the sender's state: heard counts as heard acknowledged. */
    private static int senderStatus(int recipientStatus) {
        return recipientStatus == STATUS_HEARD ? STATUS_HEARD_ACK : recipientStatus;
    }

    private static int rank(int status) {
        switch (status) {
            case STATUS_ROUTED:
                return 0;
            case STATUS_DELIVERED:
                return 1;
            case STATUS_HEARD_ACK:
                return 2;
            case STATUS_HEARD:
                return 3;
            default:
                return -1;
        }
    }

    private static JsonObject withStatus(StoredMessage stored, int status, Long statusTime) {
        JsonObject copy = stored.json.deepCopy();
        copy.addProperty("status", status);
        if (statusTime != null && status != STATUS_ROUTED) {
            copy.addProperty("statusUpdatedTimestamp", LocalBackend.formatTime(statusTime));
        }
        return copy;
    }

    static JsonObject parseObject(String json) {
        JsonElement element = new JsonParser().parse(json);
        if (!element.isJsonObject()) {
            throw new IllegalArgumentException("not a JSON object");
        }
        return element.getAsJsonObject();
    }

    static String string(JsonObject json, String name) {
        JsonElement element = json.get(name);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
