package ai.pop.talk.counters;

/**
 * Unread message counts of one conversation, kept apart for pop (voice) messages and SMS.
 * Counts never go below zero.
 */
public class MessageCounter {
    private int popCount;
    private int smsCount;

    public synchronized int getTotalCount() {
        return popCount + smsCount;
    }

    public synchronized void setPopCount(int count) {
        popCount = Math.max(0, count);
    }

    public synchronized void setSmsCount(int count) {
        smsCount = Math.max(0, count);
    }

    public synchronized void decrementPopCount() {
        if (popCount > 0) {
            popCount--;
        }
    }

    public synchronized void decrementSmsCount() {
        if (smsCount > 0) {
            smsCount--;
        }
    }
}
