/*
 * Kinds of queued message. fromName maps a stored type string back to a constant and returns null
 * for null or unrecognized names.
 */
package ai.pop.talk.mqtt.sender;

public enum QueuedMessageType {
    STATUS_MESSAGE, SENDER_MESSAGE;

    static QueuedMessageType fromName(String name) {
        if ("STATUS_MESSAGE".equals(name)) return STATUS_MESSAGE;
        if ("SENDER_MESSAGE".equals(name)) return SENDER_MESSAGE;
        return null;
    }
}
