/*
 * Groups a set of invitee phone numbers with the sender's name and id, and only the phone set has
 * a getter.
 */
package ai.pop.talk.model;

import java.util.Set;

public class InvitesInfo {
    private final Set<String> phones;
    private final String sender;
    private final String senderId;

    public InvitesInfo(Set<String> phones, String sender, String senderId) {
        this.phones = phones;
        this.sender = sender;
        this.senderId = senderId;
    }

    public Set<String> getPhones() {
        return phones;
    }
}
