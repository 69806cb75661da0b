package ai.pop.talk.kinesis;

/**
 * One phone call-log entry: its kind, the other party's number and contact name, when it happened
 * (epoch milliseconds), how long it lasted (seconds) and its call-log row id. Stored as Gson JSON.
 */
public class PhoneActivityLog {
    private final CallLogType type;
    private final String number;
    private final String name;
    private final long date;
    private long duration;
    private int logId;

    public PhoneActivityLog(CallLogType type, String number, String name, long date) {
        this.type = type;
        this.number = number;
        this.name = name;
        this.date = date;
    }

    public CallLogType getType() {
        return type;
    }

    public String getNumber() {
        return number;
    }

    public long getDate() {
        return date;
    }

    public long getDuration() {
        return duration;
    }

    public int getLogId() {
        return logId;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setLogId(int logId) {
        this.logId = logId;
    }
}
