/*
 * A message waiting to be sent, stored as one QueuedMessage row holding its JSON body, type name,
 * optional topic and creation time. Both factories serialize their message with the shared Gson
 * and use the SHA-256 hex of that JSON as the id, so identical content gives identical ids.
 * Equality and hashing use the id alone.
 */
package ai.pop.talk.mqtt.sender;

import ai.pop.talk.model.StatusMessage;
import ai.pop.talk.statemachine.sender.SenderMessage;
import ai.pop.talk.statemachine.sender.SenderMessageState;
import ai.pop.talk.utils.AesCipher;
import ai.pop.talk.utils.json.JsonUtils;

public class QueuedMessage {
    private String id;
    private long timestamp;
    private String type;
    private String json;
    private String topic;
    /**
     * Transient and not a table column, so every row loaded by getAll starts with inFlight set to
     * false.
     */
    private transient boolean inFlight;

    public static QueuedMessage fromStatusMessage(StatusMessage statusMessage, String topic) {
        long timestamp = System.currentTimeMillis();
        String json = JsonUtils.getGson().toJson(statusMessage);
        String id = AesCipher.sha256Hex(json);
        return new QueuedMessage(id, timestamp, QueuedMessageType.STATUS_MESSAGE.toString(), json, topic);
    }

    public static QueuedMessage fromSenderMessage(SenderMessage sm) {
        // The SENT-state message from withState is what gets serialized, so both the stored JSON
        // and its hash id reflect the SENT state.
        SenderMessage outSm = sm.withState(SenderMessageState.SENT);
        long timestamp = System.currentTimeMillis();
        String json = JsonUtils.getGson().toJson(outSm);
        String id = AesCipher.sha256Hex(json);
        // Sender messages carry no topic, so that column stays null.
        return new QueuedMessage(id, timestamp, QueuedMessageType.SENDER_MESSAGE.toString(), json, null);
    }

    /**
     * Used by QueuedMessageDaoImpl.getAll, which then fills each field through the setters.
     */
    public QueuedMessage() { }

    private QueuedMessage(String id, long timestamp, String type, String json, String topic) {
        this.id = id;
        this.timestamp = timestamp;
        this.type = type;
        this.json = json;
        this.topic = topic;
    }

    /**
     * Returns null when the stored type name matches neither constant.
     */
    public QueuedMessageType getType() { return QueuedMessageType.fromName(type); }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getTypeName() { return type; }

    public void setType(String type) {
        this.type = type;
    }

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public boolean isInFlight() {
        return inFlight;
    }

    public void setInFlight(boolean inFlight) {
        this.inFlight = inFlight;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        QueuedMessage that = (QueuedMessage) o;
        // Needs a non-null id; comparing a blank instance before setId throws a
        // NullPointerException.
        return id.equals(that.id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
