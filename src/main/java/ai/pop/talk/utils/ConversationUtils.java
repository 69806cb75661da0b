package ai.pop.talk.utils;

import ai.pop.talk.model.Conversation;
import ai.pop.talk.model.Participant;

import java.util.List;

/**
 * Small questions about conversations.
 */
public final class ConversationUtils {

    private ConversationUtils() {
    }

    /**
     * The user id (phone number) of the first participant who is not the current user; "" when
     * there is none.
     */
    public static String getOtherParticipantId(Conversation conversation) {
        List<Participant> participants = conversation.getParticipants();
        String me = UserUtils.getUserId();
        if (participants != null) {
            for (Participant participant : participants) {
                if (participant.getUserId() != null && !participant.getUserId().equals(me)) {
                    return participant.getUserId();
                }
            }
        }
        return "";
    }
}
