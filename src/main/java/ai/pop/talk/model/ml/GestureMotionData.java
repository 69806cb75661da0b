/*
 * Bundles one gesture's recorded MotionInfo with device details (model, platform, system), a
 * timestamp, a gyroscope flag and a MotionDataType tag. Every field except messageId is set once
 * in the constructor and only read afterwards.
 */
package ai.pop.talk.model.ml;

public class GestureMotionData {
    private final MotionInfo data;
    private final boolean gyroscope;
    /**
     * The only mutable field: the constructor leaves it null and setMessageId fills it in later,
     * so readers must allow for a null id until then.
     */
    private String messageId;
    private final String model;
    private final Platform platform;
    private final String system;
    private final String timestamp;
    private final MotionDataType type;

    public GestureMotionData(MotionInfo data, boolean gyroscope, String model, Platform platform, String system, String timestamp, MotionDataType type) {
        this.data = data;
        this.gyroscope = gyroscope;
        this.model = model;
        this.platform = platform;
        this.system = system;
        this.timestamp = timestamp;
        this.type = type;
    }

    public MotionInfo getData() {
        return this.data;
    }

    public boolean isGyroscope() {
        return this.gyroscope;
    }

    public String getMessageId() {
        return this.messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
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

    public MotionDataType getType() {
        return this.type;
    }
}
