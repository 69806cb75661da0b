/*
 * Immutable pairing of a deleted message with a flag saying whether the deletion is permanent;
 * neither value is checked for null.
 */
package ai.pop.talk.model;

public class DeletedMessage {

    private final Message message;
    private final boolean isPermanentlyDeleted;

    public DeletedMessage(final Message message, final boolean isPermanentlyDeleted) {
        this.message = message;
        this.isPermanentlyDeleted = isPermanentlyDeleted;
    }

    public Message getMessage() {
        return message;
    }

    public boolean isPermanentlyDeleted() {
        return isPermanentlyDeleted;
    }
}
