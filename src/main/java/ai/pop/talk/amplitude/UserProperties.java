/*
 * Holds aggregate per-user counters as int fields that default to 0. Only setters exist: the
 * values are read back by Gson serialization in Insights.buildUserProperties, where the field
 * names become the JSON keys. UserPropertiesTracker fills the object and stores it in app
 * preferences.
 */
package ai.pop.talk.amplitude;

public class UserProperties {
    /**
     * Holds a count of distinct recipients, taken as the size of a string set kept in preferences.
     */
    private int smsWidgetMessagesUniqueRecipients;
    private int popMessagesHeardCount;
    private int contactsCount;
    private int popMessagesReceivedCount;
    private int twoWayConversationsCount;
    private int popMessagesSentCount;
    private int invitesCount;

    public void setInvitesCount(int invitesCount) {
        this.invitesCount = invitesCount;
    }

    public void setPopMessagesSentCount(int popMessagesSentCount) {
        this.popMessagesSentCount = popMessagesSentCount;
    }

    public void setTwoWayConversationsCount(int twoWayConversationsCount) {
        this.twoWayConversationsCount = twoWayConversationsCount;
    }

    public void setContactsCount(int contactsCount) {
        this.contactsCount = contactsCount;
    }

    public void setPopMessagesReceivedCount(int popMessagesReceivedCount) {
        this.popMessagesReceivedCount = popMessagesReceivedCount;
    }

    public void setPopMessagesHeardCount(int popMessagesHeardCount) {
        this.popMessagesHeardCount = popMessagesHeardCount;
    }

    public void setSmsWidgetMessagesUniqueRecipients(int smsWidgetMessagesUniqueRecipients) {
        this.smsWidgetMessagesUniqueRecipients = smsWidgetMessagesUniqueRecipients;
    }

}
