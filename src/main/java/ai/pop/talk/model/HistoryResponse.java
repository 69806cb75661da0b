/*
 * Wraps a list of history messages. Its constructor is package-private, so only code in this
 * package can create one.
 */
package ai.pop.talk.model;

import java.util.List;

public class HistoryResponse {

    private final List<Message> messages;

    HistoryResponse(final List<Message> messages) {
        this.messages = messages;
    }

    public List<Message> getMessages() {
        return messages;
    }
}
