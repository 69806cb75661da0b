package ai.pop.talk.database;

import ai.pop.talk.model.Conversation;
import ai.pop.talk.model.Participant;

import java.util.List;

/**
 * A conversation row read during a database upgrade, which still carries the receiver id of the
 * legacy one-to-one schema (the receiver_id column).
 */
public class UpgradeConversation extends Conversation {
    private final transient String legacyId;

    public UpgradeConversation(String conversationId, String name, String imageUrl, String messageTime,
                               boolean group, String legacyId, List<Participant> participants) {
        super(conversationId, name, imageUrl, messageTime, group, participants);
        this.legacyId = legacyId;
    }

    /**
     * The receiver id stored by the legacy schema; null for rows written after it.
     */
    public String getLegacyId() {
        return legacyId;
    }
}
