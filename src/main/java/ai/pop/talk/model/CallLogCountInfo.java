/*
 * Bundles counts about contacts and logs: suggested contacts, call and SMS log entries, their
 * unique counts, and the total number of device contacts, all fixed at construction. The one
 * mutable value, suggested contacts without app recents, starts at 0 and changes only through its
 * setter.
 */
package ai.pop.talk.model;

public class CallLogCountInfo {

    private final int suggestedContactsSize;
    private final int callLogCount;
    /**
     * Totals and unique counts are stored side by side, and nothing here checks that a unique
     * count stays at or below its total.
     */
    private final int callLogUniqueCount;
    private final int smsLogCount;
    private final int smsLogUniqueCount;

    private final int totalDeviceContactsCount;

    /**
     * Defaults to 0, so a reader cannot tell an unset value from a real zero.
     */
    private int suggestedContactsWithoutAppRecents = 0;

    public CallLogCountInfo(final int suggestedContactsSize, final int callLogCount,
                            final int callLogUniqueCount, final int smsLogCount,
                            final int smsLogUniqueCount, final int totalDeviceContactsCount) {
        this.suggestedContactsSize = suggestedContactsSize;
        this.callLogCount = callLogCount;
        this.callLogUniqueCount = callLogUniqueCount;
        this.smsLogCount = smsLogCount;
        this.smsLogUniqueCount = smsLogUniqueCount;
        this.totalDeviceContactsCount = totalDeviceContactsCount;
    }

    public int getSuggestedContactsSize() {
        return suggestedContactsSize;
    }

    public int getCallLogCount() {
        return callLogCount;
    }

    public int getCallLogUniqueCount() {
        return callLogUniqueCount;
    }

    public int getSmsLogCount() {
        return smsLogCount;
    }

    public int getSmsLogUniqueCount() {
        return smsLogUniqueCount;
    }

    public int getTotalDeviceContactsCount() {
        return totalDeviceContactsCount;
    }

    public int getSuggestedContactsWithoutAppRecents() {
        return suggestedContactsWithoutAppRecents;
    }

    public void setSuggestedContactsWithoutAppRecents(int suggestedContactsWithoutAppRecents) {
        this.suggestedContactsWithoutAppRecents = suggestedContactsWithoutAppRecents;
    }
}
