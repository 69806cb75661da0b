/*
 * Immutable record of the properties of one sent message, covering its kind, context, gesture data
 * and ids, each read back through its own getter. All fields are final and assigned once in the
 * single constructor, so an instance cannot change after it is created. The messageContext value
 * also leads to an InviteType through MessageContext.getInviteType.
 */
package ai.pop.talk.model;

import ai.pop.talk.statemachine.sender.SenderMessageType;

public class SendMessageEventProperties {
    private final boolean isAutoResponse;
    private final boolean usedText;
    private final boolean isAudioMessage;
    private final boolean hasAttachments;
    private final boolean isGroup;
    private final String gestureDetectionContextId;
    private final int gestureCount;
    private final int attachmentsSize;
    private final MessageContext messageContext;
    private final String linkerID;
    private final String messageId;
    private final String conversationId;
    private final String duration;

    private final boolean volumeAmplification;
    private final boolean transcriptAttached;
    private final boolean toInviter;
    private final boolean isTextMessage;
    private final String type;
    /**
     * Delivery mode kept as a plain string, the same form Message uses.
     */
    private final String deliveryMode;

    private final SenderMessageType messageType;

    /**
     * Takes twenty positional arguments, nine of them booleans and seven Strings, many side by
     * side. Swapping two arguments of the same type still compiles and silently stores the wrong
     * values. messageType is the fourteenth argument, right after duration, although among the
     * fields it comes last.
     */
    public SendMessageEventProperties(boolean isAutoResponse,
                                      boolean usedText,
                                      boolean isAudioMessage,
                                      boolean hasAttachments,
                                      boolean isGroup,
                                      String gestureDetectionContextId,
                                      int gestureCount,
                                      int attachmentsSize,
                                      MessageContext messageContext,
                                      String linkerID,
                                      String messageId,
                                      String conversationId,
                                      String duration,
                                      SenderMessageType messageType,
                                      boolean volumeAmplification,
                                      boolean transcriptAttached,
                                      boolean toInviter,
                                      boolean isTextMessage,
                                      String type,
                                      String deliveryMode) {
        this.isAutoResponse = isAutoResponse;
        this.usedText = usedText;
        this.isAudioMessage = isAudioMessage;
        this.hasAttachments = hasAttachments;
        this.isGroup = isGroup;
        this.gestureDetectionContextId = gestureDetectionContextId;
        this.gestureCount = gestureCount;
        this.attachmentsSize = attachmentsSize;
        this.messageContext = messageContext;
        this.linkerID = linkerID;
        this.messageId = messageId;
        this.conversationId = conversationId;
        this.duration = duration;
        this.messageType = messageType;
        this.volumeAmplification = volumeAmplification;
        this.transcriptAttached = transcriptAttached;
        this.toInviter = toInviter;
        this.isTextMessage = isTextMessage;
        this.type = type;
        this.deliveryMode = deliveryMode;
    }

    public boolean isAudioMessage() {
        return isAudioMessage;
    }

    public boolean hasAttachments() {
        return hasAttachments;
    }

    public int getAttachmentsSize() {
        return attachmentsSize;
    }

    /**
     * The ids are stored exactly as given, and the constructor does no null check on them.
     */
    public String getMessageId() {
        return messageId;
    }

    public boolean isAutoResponse() {
        return isAutoResponse;
    }

    public boolean isUsedText() {
        return usedText;
    }

    public String getGestureDetectionContextId() {
        return gestureDetectionContextId;
    }

    public int getGestureCount() {
        return gestureCount;
    }

    /**
     * Returns the context exactly as passed in, with no null check. Callers reach the invite type
     * by calling getInviteType on it.
     */
    public MessageContext getMessageContext() {
        return messageContext;
    }

    public String getLinkerID() {
        return linkerID;
    }

    public String getConversationId() {
        return conversationId;
    }

    public boolean isGroup() {
        return isGroup;
    }

    public String getDuration() {
        return duration;
    }

    /**
     * The enum form of the message kind, separate from the free-form String that getType returns.
     */
    public SenderMessageType getMessageType() {
        return messageType;
    }

    public boolean isVolumeAmplification() {
        return volumeAmplification;
    }

    public boolean isTranscriptAttached() {
        return transcriptAttached;
    }

    /**
     * Reports the toInviter flag given to the constructor. Unlike the other boolean getters, its
     * name has no is prefix.
     */
    public boolean toInviter() {
        return toInviter;
    }

    public boolean isTextMessage() {
        return isTextMessage;
    }

    /**
     * Returns the free-form type string, not the SenderMessageType; getMessageType returns that.
     */
    public String getType() {
        return type;
    }

    public String getDeliveryMode() {
        return deliveryMode;
    }
}
