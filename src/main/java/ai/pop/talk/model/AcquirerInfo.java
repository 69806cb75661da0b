/*
 * Holds how a user was acquired: who acquired them, through which channel, when, by which message,
 * a generation number and an invitee id, all fixed at construction. The constructor checks only
 * the acquirer id, the channel and the generation. The origination time, message id and invitee id
 * may be null. isAcquiredUser derives its answer from the channel alone.
 */
package ai.pop.talk.model;

import ai.pop.talk.utils.Asserts;

public class AcquirerInfo {

    private final String acquirerId;
    private final String acquirerChannel;
    private final String acquirerOriginationTime;
    private final String acquirerMessageId;

    private final int generation;
    private final String inviteeId;

    public AcquirerInfo(final String acquirerId,
                        final String acquirerChannel,
                        final String acquirerOriginationTime,
                        final String acquirerMessageId,
                        final int generation,
                        final String inviteeId) {

        Asserts.assertNotNull(acquirerId);
        Asserts.assertNotNull(acquirerChannel);
        // Generation 0 passes and there is no upper bound; only negative values fail this check.
        Asserts.assertTrue(generation >= 0);

        this.acquirerId = acquirerId;
        this.acquirerChannel = acquirerChannel;
        this.acquirerOriginationTime = acquirerOriginationTime;
        this.acquirerMessageId = acquirerMessageId;
        this.generation = generation;
        this.inviteeId = inviteeId;
    }

    public String getAcquirerId() {
        return acquirerId;
    }

    public String getAcquirerChannel() {
        return acquirerChannel;
    }

    public String getAcquirerOriginationTime() {
        return acquirerOriginationTime;
    }

    public String getAcquirerMessageId() {
        return acquirerMessageId;
    }

    public int getGeneration() {
        return generation;
    }

    /**
     * Any channel other than the exact, case-sensitive string "Organic" counts as acquired, so
     * "organic" returns true. This relies on the channel being non-null, as the constructor
     * asserts.
     */
    public boolean isAcquiredUser() {
        return !acquirerChannel.equals("Organic");
    }

    public String getInviteeId() {
        return inviteeId;
    }
}
