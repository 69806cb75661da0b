/*
 * Wraps a Message with sender-side data and exposes its integer status as a SenderMessageState,
 * which the handlers in this package read and change. applyState is the tracked change: it logs
 * the old and new state to analytics before writing the status, while withState changes a copy
 * without logging. Fields marked transient are left out of Java serialization.
 */
package ai.pop.talk.statemachine.sender;

import ai.pop.talk.app2.AppGlobals;
import ai.pop.talk.invites.InviteType;
import ai.pop.talk.model.Message;
import ai.pop.talk.model.MessageContext;
import ai.pop.talk.utils.AnalyticsEvents;

public class SenderMessage extends Message implements Cloneable {

    private SenderMessageType messageType;
    private InviteType inviteType;

    private String recipientKey;
    private String contactName;

    private boolean retryable;

    private transient String localPath;

    private transient boolean pendingSync;

    private transient int retryCount;

    private MessageContext messageContext;

    private transient String fileKey;

    private boolean flagged;

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }

    /**
     * Builds a sender message from any Message; the mode is taken from AppGlobals.mode rather than
     * from the source.
     */
    public SenderMessage(Message message) {
        super(message.getMessageId(), message.getParentMessageId(), message.getMediaUrl(), message.getMessageTime(),
                message.getSenderId(), message.getDuration(), message.getStatus(), message.getConversationId(), message.getDeliveryMode(), message.getAttachments(),
                message.getType(), AppGlobals.mode, message.getText());
        // A control message keeps its participants, name and image, which its text is made from.
        setParticipants(message.getParticipants());
        setName(message.getName());
        setImageUrl(message.getImageUrl());

        // When the source is already a SenderMessage, its sender fields are copied as references,
        // including the transient ones; flagged is not copied and stays false.
        if (message instanceof SenderMessage) {
            SenderMessage msg = (SenderMessage) message;
            this.messageType = msg.messageType;
            this.inviteType = msg.inviteType;
            this.recipientKey = msg.recipientKey;
            this.contactName = msg.contactName;
            this.retryable = msg.retryable;
            this.localPath = msg.localPath;
            this.pendingSync = msg.pendingSync;
            this.retryCount = msg.retryCount;
            this.messageContext = msg.messageContext;
            this.fileKey = msg.fileKey;
        }
    }

    public void applyState(SenderMessageState state) {
        // The analytics call reads the current state before setStatus overwrites it, so it
        // receives both the old and the new state.
        AnalyticsEvents.logSenderStateChanged(this.getMessageId(), getState(), state);
        setStatus(state.getValue());
    }

    public SenderMessageState getState() {
        // Looks the integer status up in the state map; a status value that matches no state
        // yields null.
        return SenderMessageState.valueOf(getStatus());
    }

    public SenderMessageType getMessageType() {
        return messageType;
    }

    public void setMessageType(SenderMessageType messageType) {
        this.messageType = messageType;
    }

    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public InviteType getInviteType() {
        return inviteType;
    }

    public void setInviteType(InviteType inviteType) {
        this.inviteType = inviteType;
    }

    public boolean isRetryable() {
        return retryable;
    }

    public void setRetryable(boolean retryable) {
        this.retryable = retryable;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public boolean isPendingSync() {
        return pendingSync;
    }

    /**
     * Unlike the setters, this returns the same instance, so calls can be chained.
     */
    public SenderMessage withPendingSync(boolean pendingSync) {
        this.pendingSync = pendingSync;
        return this;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public MessageContext getMessageContext() {
        return messageContext;
    }

    public void setMessageContext(MessageContext messageContext) {
        this.messageContext = messageContext;
    }

    public String getRecipientKeyValue() {
        return recipientKey;
    }

    public void setRecipientKeyValue(String contactKey) {
        this.recipientKey = contactKey;
    }

    public SenderMessage withState(SenderMessageState state) {
        // The copy gets the new status directly, without the analytics event that applyState logs,
        // and the original message keeps its state.
        SenderMessage result = this.copy();
        result.setStatus(state.getValue());
        return result;
    }

    public SenderMessage copy() {
        try {
            // The cast relies on super.clone returning an instance of this class; a
            // CloneNotSupportedException becomes an unchecked AssertionError.
            return (SenderMessage) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    public String getFileKey() {
        return fileKey;
    }

    public void setFileKey(String fileKey) {
        this.fileKey = fileKey;
    }

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    public boolean isFlagged() {
        return flagged;
    }
}
