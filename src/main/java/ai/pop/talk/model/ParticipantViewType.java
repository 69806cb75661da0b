/*
 * The kinds of row a ParticipantView can represent in a participant list.
 */
package ai.pop.talk.model;

public enum ParticipantViewType {
    GROUP_PROFILE_IMAGE_VIEW,
    ADD_PARTICIPANTS,
    PARTICIPANT
}
