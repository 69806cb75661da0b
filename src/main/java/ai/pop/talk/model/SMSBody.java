/*
 * Immutable bundle of what is sent with an SMS: the message, version, locale, type, target
 * contacts, the SMS text, and acquisition and sender details. Every field is final and set only by
 * the constructor, and the class has no accessors.
 */
package ai.pop.talk.model;

import java.util.List;

public class SMSBody {
    private final Message message;
    private final int version;
    private final String locale;
    private final String type;
    private final List<ContactInfo> contacts;
    private final int userGeneration;
    private final String acquirerOriginationTime;
    private final String acquirerId;
    private final String acquisitionChannel;
    private final String senderName;
    private final String senderId;

    private final String smsText;

    /**
     * Parameter order differs from field order: smsText is the sixth argument, after contacts and
     * before userGeneration. Positional calls must follow this list, not the field list.
     */
    public SMSBody(Message message,
                   int version,
                   String locale,
                   String type,
                   List<ContactInfo> contacts,
                   String smsText,
                   int userGeneration,
                   String acquirerOriginationTime,
                   String acquirerId,
                   String acquisitionChannel,
                   String senderName,
                   String senderId) {
        this.message = message;
        this.version = version;
        this.locale = locale;
        this.type = type;
        this.contacts = contacts;
        this.smsText = smsText;
        this.userGeneration = userGeneration;
        this.acquirerOriginationTime = acquirerOriginationTime;
        this.acquirerId = acquirerId;
        this.acquisitionChannel = acquisitionChannel;
        this.senderName = senderName;
        this.senderId = senderId;
    }


}
