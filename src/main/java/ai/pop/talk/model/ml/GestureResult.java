/*
 * Immutable outcome of a gesture check that ties a messageId and the device's model, platform,
 * system and timestamp to a single valid flag. Every field is set once in the constructor and only
 * read afterwards.
 */
package ai.pop.talk.model.ml;

public class GestureResult {
    private final String messageId;
    private final String model;
    private final Platform platform;
    private final String system;
    private final String timestamp;
    /**
     * Holds whatever the constructor was given; nothing in this class computes it.
     */
    private final boolean valid;

    public GestureResult(String messageId, String model, Platform platform, String system, String timestamp, boolean valid) {
        this.messageId = messageId;
        this.model = model;
        this.platform = platform;
        this.system = system;
        this.timestamp = timestamp;
        this.valid = valid;
    }

    public String getMessageId() {
        return this.messageId;
    }

    public String getModel() {
        return this.model;
    }

    public Platform getPlatform() {
        return this.platform;
    }

    public String getSystem() {
        return this.system;
    }

    public String getTimestamp() {
        return this.timestamp;
    }

    public boolean isValid() {
        return this.valid;
    }
}
