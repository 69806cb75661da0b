/*
 * A conversation member with a user id, a one-character privilege, the acting user's id and a
 * registration flag. The privilege character sets the role: 'a' is admin, 'o' is owner, and either
 * one grants permissions. Equality compares user ids only.
 */
package ai.pop.talk.model;

import ai.pop.talk.utils.UserUtils;

public class Participant {
    private String userId;
    private char privilege;
    private String actor;
    private String status;
    private Boolean registered;

    private String timestamp;

    public Participant() {

    }

    public Participant(String userId, char privilege, String actor) {
        this.userId = userId;
        this.privilege = privilege;
        this.actor = actor;
    }

    /**
     * The actor defaults to the current user's id.
     */
    public Participant(String userId, char privilege) {
        this(userId, privilege, UserUtils.getUserId());
    }

    public char getPrivilege() {
        return privilege;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * Returns a boxed Boolean, which stays null until a value is set.
     */
    public Boolean isRegistered() {
        return registered;
    }

    public boolean isAdmin() {
        return privilege == 'a';
    }

    public boolean isOwner() {
        return privilege == 'o';
    }

    public boolean hasPermissions() {
        return privilege == 'a' || privilege == 'o';
    }

    @Override
    public boolean equals(Object obj) {
        return obj == this || obj instanceof Participant && this.userId.equals(((Participant) obj).getUserId());
    }

    public void setRegistered(Boolean registered) {
        this.registered = registered;
    }

}
