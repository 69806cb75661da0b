/*
 * Tracks how many invites have gone to one invitee phone number. Equality and hashing use only the
 * number, so two entries for the same number with different counts are equal and collapse to one
 * entry in a hash set.
 */
package ai.pop.talk.model;

public class InviteesInfo {
    private int numberOfInvitesSent;
    private final String inviteeNumber;

    public InviteesInfo(String inviteeNumber) {
        this.inviteeNumber = inviteeNumber;
    }

    public String getInviteeNumber() {
        return inviteeNumber;
    }

    public int getNumberOfInvitesSent() {
        return numberOfInvitesSent;
    }

    public void setNumberOfInvitesSent(int numberOfInvitesSent) {
        this.numberOfInvitesSent =numberOfInvitesSent;
    }
    @Override
    public boolean equals(Object obj) {
        if (obj == this) return true;

        if(!(obj instanceof InviteesInfo)) return false;

        if (inviteeNumber.equals(((InviteesInfo) obj).getInviteeNumber())) return true;
        else return false;
    }

    @Override
    public int hashCode() {
        return inviteeNumber.hashCode();
    }
}
