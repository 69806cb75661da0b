/*
 * Wraps one SMS as a chat Message. The constructor fills the parent's time and text from the
 * timestamp and body, and takes a receiver id from the phone number. That number must be non-null,
 * since it is dereferenced at once.
 */
package ai.pop.talk.sms;

import ai.pop.talk.model.Message;
import ai.pop.talk.model.PopchatPhoneNumber;
import ai.pop.talk.utils.TimeFormatter;

import java.util.Date;

public class SmsMessage extends Message {
    private PopchatPhoneNumber phoneNumber;
    private final String receiverId;
    private final long timestampMillis;
    private final String messageBody;
    private final boolean received;
    private final boolean read;

    public SmsMessage(PopchatPhoneNumber phoneNumber, long timestampMillis,
                      String messageBody, boolean received, boolean read) {
        this.phoneNumber = phoneNumber;
        this.receiverId = phoneNumber.asUserId();
        this.timestampMillis = timestampMillis;
        this.messageBody = messageBody;
        // The parent's message time is a formatted string of the same instant held in
        // timestampMillis, through the UTC formatter.
        this.setMessageTime(TimeFormatter.formatUtcTimestamp(new Date(timestampMillis)));
        // For MMS messages the body, and so the parent's text, is null.
        this.setText(messageBody);
        this.received = received;
        this.read = read;
    }

    public String getReceiverId() {
        return receiverId;
    }

    public long getTimestampMillis() {
        return timestampMillis;
    }

    public String getMessageBody() {
        return messageBody;
    }

    @Override
    public boolean isReceived() {
        return received;
    }

    public boolean isRead() {
        return read;
    }

    @Override
    public String toString() {
        return "SmsMessage{" +
                "receiverId='" + receiverId + '\'' +
                ", timestampMillis=" + timestampMillis +
                ", messageBody='" + messageBody + '\'' +
                ", received=" + received +
                ", read=" + read +
                '}';
    }

    /**
     * Validity and the number string both come from the PopchatPhoneNumber given at construction.
     */
    public boolean hasValidNumber() {
        return phoneNumber.isValid();
    }

    public String getPhoneNumber() {
        return phoneNumber.asPhoneNumber();
    }
}
