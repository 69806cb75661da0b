/*
 * Adds an ordered list of message parts to an SMS message and passes a null body, so the content
 * lives only in the parts.
 */
package ai.pop.talk.sms;

import ai.pop.talk.utils.PhoneContactHelper;

import java.util.List;

public class MmsMessage extends SmsMessage {

    private final List<MessagePart> parts;

    public MmsMessage(String phoneNumber, long timestampMillis, boolean received, boolean read,
                      List<MessagePart> parts) {
        // The address is parsed before the parent constructor runs, which derives the receiver id
        // from the parsed number.
        super(PhoneContactHelper.parsePhoneNumber(phoneNumber), timestampMillis, null, received, read);
        this.parts = parts;
    }

    public List<MessagePart> getParts() {
        return parts;
    }
}
