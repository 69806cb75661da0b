/*
 * A Message whose integer status is read and written as a ReceiverMessageState. updateState logs
 * each transition to analytics before storing the new value.
 */
package ai.pop.talk.statemachine.receiver;

import ai.pop.talk.app2.AppGlobals;
import ai.pop.talk.model.Message;
import ai.pop.talk.utils.AnalyticsEvents;

public class ReceiverMessage extends Message {

    private String label;

    public ReceiverMessage(Message message) {
        // Every field is copied from the given message except mode, which comes from
        // AppGlobals.mode.
        super(message.getMessageId(), message.getParentMessageId(), message.getMediaUrl(), message.getMessageTime(),
                message.getSenderId(), message.getDuration(), message.getStatus(), message.getConversationId(),
                message.getDeliveryMode(), message.getAttachments(), message.getType(), AppGlobals.mode,
                message.getText());
    }

    public void updateState(ReceiverMessageState newState) {
        // The old state is read before setStatus overwrites it, so analytics gets both the before
        // and after values.
        AnalyticsEvents.logReceiverStateChanged(getMessageId(), getState(), newState);
        setStatus(newState.getValue());
    }

    public ReceiverMessageState getState() {
        // The status is looked up in the state map; a status matching no constant yields null.
        return ReceiverMessageState.valueOf(getStatus());
    }

    public String getLabel() {
        return label;
    }
}
