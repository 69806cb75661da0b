/*
 * Two test variants, picked by an integer: 0 gives FOUR_TEXT, 1 gives ONE_TEXT, and any other
 * number throws AssertionError.
 */
package ai.pop.talk.invites;

public enum InvitesAbTest {
    FOUR_TEXT,
    ONE_TEXT;

    public boolean isOnlyOneInviteType() {
        return this == ONE_TEXT;
    }

    public static InvitesAbTest select(int selection) {
        switch (selection) {
            case 0:
                return FOUR_TEXT;
            case 1:
                return ONE_TEXT;
            default:
                throw new AssertionError("Invalid invite selection" + selection);
        }
    }
}
