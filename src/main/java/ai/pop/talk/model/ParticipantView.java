/*
 * Participant row tagged with a view type, and this constructor leaves every participant field
 * unset.
 */
package ai.pop.talk.model;

public class ParticipantView extends Participant {
    ParticipantViewType viewType;

    public ParticipantView(ParticipantViewType viewType) {
        this.viewType = viewType;
    }

    public ParticipantViewType getViewType() {
        return viewType;
    }
}
