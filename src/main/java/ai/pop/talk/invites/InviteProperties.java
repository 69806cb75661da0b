/*
 * Holds the data for one SMS invite event: who receives it, the hashed sender and receiver ids,
 * the conversation and message it refers to, text and format details, and the delays used to
 * schedule it. The public constructor sets the identity fields, and setters fill in the rest as
 * the invite is built. Because it is Parcelable, the object can pass between Android components.
 * writeToParcel writes a chosen subset of fields in a fixed order, and the private Parcel
 * constructor, reached through CREATOR, reads them back in that same order.
 */
package ai.pop.talk.invites;

import ai.pop.talk.model.InviteTemplateDetails;
import ai.pop.talk.model.SmsRetryInfo;
import ai.pop.talk.statemachine.sender.SenderMessage;
import ai.pop.talk.statemachine.sender.SenderMessageType;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Property Holder for each event, this will hold the values to generate the SMS.
 */
public class InviteProperties implements Parcelable{

    private String event;
    /**
     * receiverNumberWithPlus, receiverId, duration, the two hashed ids, messageId, messageTime and
     * inviteType have no setter, so only a constructor assigns them.
     */
    private String receiverNumberWithPlus;
    private String messageBody;
    private String receiverId;
    private long duration;
    private boolean isDualSIM;
    private boolean isAlternateSim;
    private boolean isGroup;
    private int inviteAttempt;
    private String senderNumberHashedId;
    private String receiverNumberHashedId;
    private String reason;
    private String formatVersion;
    private String messageId;
    private String messageTime;
    private String conversationId;
    private String smsText;
    private boolean isMMS;
    private boolean usedText;
    private String parentMessageId;
    private boolean hasAttachments;
    private boolean isAudioMessage;
    private SenderMessageType messageType;
    private InviteType inviteType;
    /**
     * Not written to the parcel, so a copy rebuilt through CREATOR has this as false.
     */
    private boolean isTranscriptAttached;
    private String shortUrl;
    /**
     * Like smsRetryInfo below, this is not parcelled, so a copy rebuilt from a parcel has it as
     * null.
     */
    private InviteTemplateDetails inviteTemplateDetails;
    private SmsRetryInfo smsRetryInfo;
    private long inviteDelay;
    private long inviteRetryDelay;
    /**
     * Also left out of the parcel, so it exists only on the instance where it was set.
     */
    private SenderMessage senderMessage;

    /**
     * Sets ten identity and context fields. Every other field keeps its Java default (null, false
     * or 0) until a setter is called.
     */
    public InviteProperties(String messageId, String receiverId, String receiverNumberHashedId,
                            String senderNumberHashedId, long duration, String receiverNumberWithPlus,
                            String conversationId, String messageTime, int inviteAttempt,
                            InviteType inviteType) {
        this.messageId = messageId;
        this.receiverId = receiverId;
        this.receiverNumberHashedId = receiverNumberHashedId;
        this.senderNumberHashedId = senderNumberHashedId;
        this.duration = duration;
        this.receiverNumberWithPlus = receiverNumberWithPlus;
        this.conversationId = conversationId;
        this.messageTime = messageTime;
        this.inviteAttempt = inviteAttempt;
        this.inviteType = inviteType;
    }

    /**
     * Reads are positional, so this sequence must match writeToParcel field for field. A field
     * added, removed or reordered in one method but not the other shifts every later read and
     * corrupts the rebuilt object.
     */
    private InviteProperties(Parcel in) {
        event = in.readString();
        receiverNumberWithPlus = in.readString();
        messageBody = in.readString();
        receiverId = in.readString();
        duration = in.readLong();
        // A nonzero byte means true, matching the 1 or 0 that writeToParcel stores for each
        // boolean.
        isDualSIM = in.readByte() != 0;
        isAlternateSim = in.readByte() != 0;
        isGroup = in.readByte() != 0;
        inviteAttempt = in.readInt();
        senderNumberHashedId = in.readString();
        receiverNumberHashedId = in.readString();
        reason = in.readString();
        formatVersion = in.readString();
        messageId = in.readString();
        messageTime = in.readString();
        conversationId = in.readString();
        smsText = in.readString();
        isMMS = in.readByte() != 0;
        usedText = in.readByte() != 0;
        parentMessageId = in.readString();
        hasAttachments = in.readByte() != 0;
        isAudioMessage = in.readByte() != 0;
        // Enums travel as Serializable objects and are cast back here; a null written there reads
        // back as null.
        messageType = (SenderMessageType) in.readSerializable();
        inviteType = (InviteType) in.readSerializable();
        shortUrl = in.readString();
        inviteDelay = in.readLong();
        inviteRetryDelay = in.readLong();
    }

    /**
     * Android locates this public static field by its name, CREATOR, to rebuild instances from a
     * parcel.
     */
    public static final Creator<InviteProperties> CREATOR = new Creator<InviteProperties>() {
        @Override
        public InviteProperties createFromParcel(Parcel in) {
            return new InviteProperties(in);
        }

        @Override
        public InviteProperties[] newArray(int size) {
            return new InviteProperties[size];
        }
    };

    public String getSmsText() {
        return smsText;
    }

    public void setSmsText(String smsText) {
        this.smsText = smsText;
    }

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public String getReceiverNumberWithPlus() {
        return receiverNumberWithPlus;
    }

    public String getMessageBody() {
        return messageBody;
    }

    public void setMessageBody(String messageBody) {
        this.messageBody = messageBody;
    }

    public String getReceiverId() {
        return receiverId;
    }

    public long getDuration() {
        return duration;
    }

    public boolean isDualSIM() {
        return isDualSIM;
    }

    public void setDualSIM(boolean dualSIM) {
        isDualSIM = dualSIM;
    }

    public boolean isAlternateSim() {
        return isAlternateSim;
    }

    public void setAlternateSim(boolean alternateSim) {
        this.isAlternateSim = alternateSim;
    }

    public int getInviteAttempt() {
        return inviteAttempt;
    }

    public String getSenderNumberHashedId() {
        return senderNumberHashedId;
    }

    public String getReceiverNumberHashedId() {
        return receiverNumberHashedId;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public String getFormatVersion() {
        return formatVersion;
    }

    public void setFormatVersion(String formatVersion) {
        this.formatVersion = formatVersion;
    }

    public String getMessageId() {
        return messageId;
    }

    public InviteType getInviteType() {
        return inviteType;
    }

    public String getMessageTime() {
        return messageTime;
    }

    public String getConversationId() {
        return conversationId;
    }

    public boolean isGroup() {
        return isGroup;
    }

    public void setGroup(boolean group) {
        isGroup = group;
    }

    @Override
    public int describeContents() {
        // 0 tells Android the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // The order of these writes defines the parcel layout that the Parcel constructor reads.
        dest.writeString(event);
        dest.writeString(receiverNumberWithPlus);
        dest.writeString(messageBody);
        dest.writeString(receiverId);
        dest.writeLong(duration);
        // Each boolean goes out as one byte: 1 for true, 0 for false.
        dest.writeByte((byte) (isDualSIM ? 1 : 0));
        dest.writeByte((byte) (isAlternateSim ? 1 : 0));
        dest.writeByte((byte) (isGroup ? 1 : 0));
        dest.writeInt(inviteAttempt);
        dest.writeString(senderNumberHashedId);
        dest.writeString(receiverNumberHashedId);
        dest.writeString(reason);
        dest.writeString(formatVersion);
        dest.writeString(messageId);
        dest.writeString(messageTime);
        dest.writeString(conversationId);
        dest.writeString(smsText);
        dest.writeByte((byte) (isMMS ? 1 : 0));
        dest.writeByte((byte) (usedText ? 1 : 0));
        dest.writeString(parentMessageId);
        dest.writeByte((byte) (hasAttachments ? 1 : 0));
        dest.writeByte((byte) (isAudioMessage ? 1 : 0));
        dest.writeSerializable(messageType);
        dest.writeSerializable(inviteType);
        dest.writeString(shortUrl);
        dest.writeLong(inviteDelay);
        // New parcelled fields belong after this write and after the matching read at the end of
        // the Parcel constructor.
        dest.writeLong(inviteRetryDelay);
    }

    public boolean isMMS() {
        return isMMS;
    }

    public void setMMS(boolean MMS) {
        isMMS = MMS;
    }

    public boolean isUsedText() {
        return usedText;
    }

    public void setUsedText(boolean usedText) {
        this.usedText = usedText;
    }

    public SenderMessageType getMessageType() {
        return messageType;
    }

    public void setMessageType(SenderMessageType messageType) {
        this.messageType = messageType;
    }

    public String getParentMessageId() {
        return parentMessageId;
    }

    public void setParentMessageId(String parentMessageId) {
        this.parentMessageId = parentMessageId;
    }

    public SenderMessage getSenderMessage() {
        return senderMessage;
    }

    public void setSenderMessage(SenderMessage senderMessage) {
        this.senderMessage = senderMessage;
    }

    public boolean hasAttachments() {
        return hasAttachments;
    }

    public void setHasAttachments(boolean hasAttachments) {
        this.hasAttachments = hasAttachments;
    }

    public boolean isAudioMessage() {
        return isAudioMessage;
    }

    public void setAudioMessage(boolean audioMessage) {
        isAudioMessage = audioMessage;
    }

    public boolean isFiveFavoriteInvite() {
        // Returns false when no invite type is set, so a null type never counts as a five-favorite
        // invite.
        return inviteType != null && inviteType == InviteType.FIVE_FAVORITE_INVITE;
    }

    /**
     * inviteAttempt is given at construction but, unlike most constructor fields, can be changed
     * afterwards here.
     */
    public void setInviteAttempt(int inviteAttempt) {
        this.inviteAttempt = inviteAttempt;
    }

    public boolean isTranscriptAttached() {
        return isTranscriptAttached;
    }

    public void setTranscriptAttached(boolean transcriptAttached) {
        isTranscriptAttached = transcriptAttached;
    }

    public String getShortUrl() {
        return shortUrl;
    }

    public void setShortUrl(String shortUrl) {
        this.shortUrl = shortUrl;
    }

    public InviteTemplateDetails getInviteTemplateDetails() {
        return inviteTemplateDetails;
    }

    public void setInviteTemplateDetails(InviteTemplateDetails inviteTemplateDetails) {
        this.inviteTemplateDetails = inviteTemplateDetails;
    }

    public SmsRetryInfo getSmsRetryInfo() {
        return smsRetryInfo;
    }

    public void setSmsRetryInfo(SmsRetryInfo smsRetryInfo) {
        this.smsRetryInfo = smsRetryInfo;
    }

    /**
     * Both delays are parcelled as longs and stay 0 on an object built by the public constructor
     * until set.
     */
    public void setInviteDelay(long inviteDelay) {
        this.inviteDelay = inviteDelay;
    }

    public void setInviteRetryDelay(long inviteRetryDelay) {
        this.inviteRetryDelay = inviteRetryDelay;
    }

    public long getInviteDelay() {
        return inviteDelay;
    }

    public long getInviteRetryDelay() {
        return inviteRetryDelay;
    }

    /**
     * conversationId is the one constructor-set field that also has a setter.
     */
    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }
}
