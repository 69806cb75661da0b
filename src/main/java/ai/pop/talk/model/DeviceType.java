package ai.pop.talk.model;

/**
 * The kind of device a user registers from; its value is the "deviceType" sent with the user.
 */
public enum DeviceType {
    ANDROID("android");

    private final String value;

    DeviceType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
