/*
 * Models one chat message, which can be audio, text, attachment-based, or a control message marked
 * by a non-null type inherited from ControlMessage. It also carries the message between Android
 * components as a Parcelable. The full constructor checks the required ids, and both shorter
 * constructors and readFromParcel pass through it. The is... and has... predicates work out the
 * message kind and display state from mediaUrl, text, attachments, type and the integer status,
 * and MessageType uses them to choose a label. A message's identity is its messageId alone.
 */
package ai.pop.talk.model;

import ai.pop.talk.app2.AppGlobals;
import ai.pop.talk.database.AudioFileManager;
import ai.pop.talk.utils.UserUtils;
import ai.pop.talk.utils.Asserts;
import ai.pop.talk.utils.json.JsonUtils;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import logging.core.Logger2;

import org.apache.commons.collections4.CollectionUtils;

public class Message extends ControlMessage implements Parcelable {

    /**
     * Every constructor leaves this at 2, and it is not written to the parcel.
     */
    private final int version;
    /**
     * Zero after the no-arg constructor. A message rebuilt from a parcel gets AppGlobals.mode here
     * instead of a stored value.
     */
    private final int appVersion;
    private String messageId;
    private String messageTime;
    private String senderId;
    private int status;
    private String mediaUrl;
    /**
     * Gson with default settings skips transient fields in JSON, but deliveryMode is still written
     * to and read from the parcel.
     */
    private transient String deliveryMode;

    /**
     * Transient and not parcelled, so a message rebuilt from a parcel starts with no processing
     * status.
     */
    private transient MessageProcessingStatus messageProcessingStatus;

    private String duration;
    /**
     * Exposed as the opened timestamp. It is not parcelled, so a rebuilt message has it null.
     */
    private String statusUpdatedTimestamp;
    private String parentMessageId;
    private Attachments attachments;
    private String text;

    public static final String EMPTY_STRING = "";

    /**
     * Placeholder with empty strings, status -1, no attachments, no control type, and
     * AppGlobals.mode as appVersion. The empty strings pass the constructor's null checks.
     */
    public static Message dummyMessage() {
        return new Message(EMPTY_STRING, EMPTY_STRING, EMPTY_STRING, EMPTY_STRING,
                EMPTY_STRING, EMPTY_STRING, -1, EMPTY_STRING, EMPTY_STRING, null, AppGlobals.mode);
    }

    public Message() {
        super();
        version = 2;
        appVersion = 0;
    }

    public Message(String messageId,
                   String parentMessageId,
                   String mediaUrl,
                   String messageTime,
                   String senderId,
                   String duration,
                   int status,
                   String conversationId,
                   String deliveryMode,
                   Attachments attachments,
                   ControlMessageType type,
                   int appVersion,
                   String text) {
        super(conversationId, type);
        version = 2;
        // A null messageId, senderId or conversationId is rejected through Asserts before any
        // field is set. The conversationId failure message includes the messageId so the failing
        // message can be traced.
        Asserts.assertNotNullWithMessage(messageId, "messageId is null");
        Asserts.assertNotNull(senderId);
        Asserts.assertNotNull(status);
        Asserts.assertNotNullWithMessage(conversationId, "conversationId is null for messageId: " + messageId);

        this.messageId = messageId;
        this.appVersion = appVersion;
        this.parentMessageId = parentMessageId;
        this.messageTime = messageTime;
        this.senderId = senderId;
        this.duration = duration;
        this.status = status;
        this.mediaUrl = mediaUrl;
        this.deliveryMode = deliveryMode;
        this.attachments = attachments;
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public Message(String messageId,
                   String parentMessageId,
                   String mediaUrl,
                   String messageTime,
                   String senderId,
                   String duration,
                   int status,
                   String conversationId,
                   String deliveryMode,
                   ControlMessageType type,
                   int appVersion) {

        // Delegates with no attachments and no text.
        this(messageId, parentMessageId, mediaUrl, messageTime, senderId, duration, status, conversationId, deliveryMode, null, type, appVersion, null);
    }

    public Message(String messageId,
                   String parentMessageId,
                   String mediaUrl,
                   String messageTime,
                   String senderId,
                   String duration,
                   int status,
                   String conversationId,
                   String deliveryMode,
                   Attachments attachments,
                   ControlMessageType type,
                   int appVersion) {

        // Delegates with no text.
        this(messageId, parentMessageId, mediaUrl, messageTime, senderId, duration, status, conversationId, deliveryMode, attachments, type, appVersion, null);
    }

    public static final Creator<Message> CREATOR = new Creator<Message>() {
        @Override
        public Message createFromParcel(Parcel in) {
            return Message.readFromParcel(in);
        }

        @Override
        public Message[] newArray(int size) {
            return new Message[size];
        }
    };

    // Reads fields in the order written by writeToParcel
    private static Message readFromParcel(Parcel in) {

        // Each read must sit at the same position as its write in writeToParcel. For example,
        // conversationId comes eighth, right after the status int.
        String messageId = in.readString();
        String parentMessageId = in.readString();
        String mediaUrl = in.readString();
        String senderId = in.readString();
        String messageTime = in.readString();
        String duration = in.readString();
        int status = in.readInt();
        String conversationId = in.readString();
        String deliveryMode = in.readString();

        String s = in.readString();
        // An empty or null type string means an ordinary message. Any other string must exactly
        // match a ControlMessageType constant name, or valueOf throws IllegalArgumentException.
        ControlMessageType type = TextUtils.isEmpty(s) ? null : ControlMessageType.valueOf(s);
        String text = in.readString();
        Attachments attachments = JsonUtils.getGson().fromJson(in.readString(), Attachments.class);
        // The parcel holds no appVersion, so the rebuilt message takes AppGlobals.mode instead.
        int appMode = AppGlobals.mode;

        return new Message(messageId, parentMessageId, mediaUrl, messageTime, senderId, duration, status,
                conversationId, deliveryMode, attachments, type, appMode, text);

    }

    public Attachments getAttachments() {
        return attachments;
    }

    public void setAttachments(Attachments attachments) {
        this.attachments = attachments;
    }

    public String getMediaUrl() {
        return mediaUrl;
    }

    public void setMediaUrl(String mediaUrl) {
        this.mediaUrl = mediaUrl;
    }

    public void setId(String messageId) {
        this.messageId = messageId;
    }

    public String getMessageTime() {
        return messageTime;
    }

    public void setMessageTime(String messageTime) {
        this.messageTime = messageTime;
    }

    public String getSenderId() {
        return senderId;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getDeliveryMode() {
        return deliveryMode;
    }

    public void setDeliveryMode(String deliveryMode) {
        this.deliveryMode = deliveryMode;
    }

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(messageId);
        // The parent id is written through getParentMessageId. A message with no parent therefore
        // comes back from a round trip with parentMessageId equal to its own messageId.
        dest.writeString(getParentMessageId());
        dest.writeString(mediaUrl);
        dest.writeString(senderId);
        dest.writeString(messageTime);
        dest.writeString(duration);
        dest.writeInt(status);
        dest.writeString(getConversationId());
        dest.writeString(deliveryMode);
        // A null type is written as null, and the reader's isEmpty check turns it back into null.
        dest.writeString(getType() != null ? getType().name() : null);
        dest.writeString(text);
        // Attachments travel as one Gson JSON string rather than field by field.
        dest.writeString(JsonUtils.getGson().toJson(attachments));
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getOpenedTimeStamp() {
        return statusUpdatedTimestamp;
    }

    public void setOpenedTimeStamp(String statusUpdatedTimestamp) {
        this.statusUpdatedTimestamp = statusUpdatedTimestamp;
    }

    /**
     * Compares senderId with the current user's id. An empty senderId makes both isReceived and
     * isSent false.
     */
    public boolean isReceived() {
        return !TextUtils.isEmpty(senderId) && !senderId.equals(UserUtils.getUserId());
    }

    public boolean isSent() {
        return !TextUtils.isEmpty(senderId) && senderId.equals(UserUtils.getUserId());
    }

    public String getParentMessageId() {
        // A message without a parent counts as its own parent: with parentMessageId null and
        // messageId "m1", this returns "m1".
        return parentMessageId == null ? messageId : parentMessageId;
    }

    /**
     * Control messages and messages without a mediaUrl never report a local file. Otherwise
     * AudioFileManager is asked, and any exception it throws is logged and treated as false.
     */
    public boolean isLocalFileAvailable() {
        if (getType() != null) {
            return false;
        }

        if (mediaUrl != null) {
            try {
                return AudioFileManager.getInstance().isDownloaded(this);
            } catch (Exception e) {
                Logger2.logException(e, "isLocalFileAvailable");
                return false;
            }
        }
        return false;
    }

    public boolean isHeard() {
        // Messages the current user sent always count as heard. Received ones count as heard only
        // when status is 4, -4 or 5.
        return isSent() || status == 4
                || status == -4
                || status == 5;
    }

    public boolean hasAttachments() {
        // True only when the attachments object is non-null and its item list is non-empty.
        return attachments != null && !CollectionUtils.isEmpty(attachments.getItems());
    }

    public boolean isAudioMessage() {
        return !TextUtils.isEmpty(mediaUrl);
    }

    public MessageProcessingStatus getMessageProcessingStatus() {
        return messageProcessingStatus;
    }

    public void setMessageProcessingStatus(MessageProcessingStatus messageProcessingStatus) {
        this.messageProcessingStatus = messageProcessingStatus;
    }

    public long getAppVersion() {
        return appVersion;
    }

    /**
     * Equality and hashCode use only messageId and require the exact same class. Changing the id
     * through setId or setMessageId while the message sits in a hash set or serves as a map key
     * makes it unfindable there.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Message message = (Message) o;

        return messageId.equals(message.messageId);
    }

    @Override
    public int hashCode() {
        return messageId.hashCode();
    }

    /**
     * Only the first attachment item is checked, after a cast to Attachment.
     */
    public boolean hasUnSupportedAttachment() {
        if (hasAttachments()) {
            Attachment attachment = (Attachment) attachments.getItems().get(0);
            return attachment.isUnSupportedType();
        }
        return false;
    }

    public boolean isControlMessage() {
        return getType() != null;
    }

    public boolean isInviteeRegisteredMessage() {
        return getType() == ControlMessageType.INVITEE_REGISTERED;
    }

    public boolean isInviteeAnnouncementMessage() {
        return getType() == ControlMessageType.ANNOUNCEMENT
                || getType() == ControlMessageType.WAVE;
    }

    public boolean isTranscriptedMessage() {
        // A message counts as transcripted when it has both an audio url and attachments.
        return !TextUtils.isEmpty(mediaUrl) && hasAttachments();
    }

    public boolean isWaveAnnouncement() {
        return getType() == ControlMessageType.WAVE;
    }

    public boolean isTextMessage() {
        return !TextUtils.isEmpty(text);
    }

    /**
     * A status image is shown only for status 4 or 3.
     */
    public boolean canShowStatusImage() {
        return status == 4 || status == 3;
    }

    /**
     * Status 1000 marks a deleted message.
     */
    public boolean isDeletedMessage() {
        return status == 1000;
    }

    public int getVersion() {
        return version;
    }
}
