package ai.pop.talk.kinesis;

/**
 * Kind of a phone call-log entry (CallLog.Calls.TYPE), with the name reported to analytics.
 */
public enum CallLogType {
    INCOMING("Incoming"),
    OUTGOING("Outgoing"),
    MISSED("Missed"),
    VOICE_MAIL("VoiceMail"),
    REJECTED("Rejected"),
    UNKNOWN("Unknown");

    private final String name;

    CallLogType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
