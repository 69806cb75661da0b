package ai.pop.talk.model;

import ai.pop.talk.utils.TimeFormatter;

/**
 * A status update about a conversation or one of its messages (recording started/stopped,
 * delivered, heard, deleted ...), published on and read from the MQTT status topics as Gson JSON.
 * The field names are the JSON names.
 */
public class StatusMessage {
    private String conversationId;
    private String senderId;
    private int status;
    private String timestamp;
    private String messageId;
    private String parentMessageId;

    /**
     * Used by Gson.
     */
    public StatusMessage() {
    }

    public StatusMessage(String conversationId, String senderId, int status, String timestamp,
                         String messageId, String parentMessageId) {
        this.conversationId = conversationId;
        this.senderId = senderId;
        this.status = status;
        this.timestamp = timestamp;
        this.messageId = messageId;
        this.parentMessageId = parentMessageId;
    }

    /**
     * Called right after Gson has built the instance: Gson leaves absent fields null, so empty
     * ids become null (callers test the parent id against null) and a missing timestamp becomes
     * the arrival time.
     */
    public void postCreate() {
        if (messageId != null && messageId.isEmpty()) {
            messageId = null;
        }
        if (parentMessageId != null && parentMessageId.isEmpty()) {
            parentMessageId = null;
        }
        if (timestamp == null || timestamp.isEmpty()) {
            timestamp = TimeFormatter.nowUtcTimestamp();
        }
    }

    public String getConversationId() {
        return conversationId;
    }

    public String getSenderId() {
        return senderId;
    }

    public int getStatus() {
        return status;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getParentMessageId() {
        return parentMessageId;
    }

    @Override
    public String toString() {
        return "StatusMessage{" +
                "conversationId='" + conversationId + '\'' +
                ", senderId='" + senderId + '\'' +
                ", status=" + status +
                ", timestamp='" + timestamp + '\'' +
                ", messageId='" + messageId + '\'' +
                ", parentMessageId='" + parentMessageId + '\'' +
                '}';
    }
}
