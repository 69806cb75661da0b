/*
 * Wraps one Message as a list item of view type 1.
 */
package ai.pop.talk.adapters;

import ai.pop.talk.model.Message;

public class MessageItem extends AdapterItem{
    private Message message;

    public Message getMessage() {
        return message;
    }

    public void setMessage(Message message) {
        this.message = message;
    }

    @Override
    public boolean equals(Object o) {
        // Equal when both messages have equal ids, whatever else differs; any other type is
        // unequal.
        if (o instanceof MessageItem) {
            return message.getMessageId().equals(((MessageItem) o).message.getMessageId());
        } else {
            return false;
        }
    }

    @Override
    public int getViewType() {
        return 1;
    }
}
