package ai.pop.talk.model;

/**
 * All possible call states
 */
public enum CallState {
    /**
     * Incoming call initiated
     */
    INCOMING_STARTED,
    /**
     * Outgoing call initiated
     */
    OUTGOING_STARTED,
    /**
     * Incoming call missed
     */
    MISSED,
    /**
     * Incoming call ended
     */
    INCOMING_ENDED,
    /**
     * Outgoing call ended
     */
    OUTGOING_ENDED
}
