/*
 * Lists the kinds of invite, each paired with a string value, and maps such strings back to a
 * constant through a static index built once when the enum loads.
 */
package ai.pop.talk.invites;

import java.util.HashMap;
import java.util.Map;

public enum InviteType {

    MESSAGE_INVITE("MessageInvite"),
    SHARE_INVITE("Share"),
    AUTO_RESPONSE_MISSED_CALL("AutoResponseMissedCall"),
    SMS_RESPONSE_NO_INVITE("SmsResponseNoInvite"),
    FIVE_FAVORITE_INVITE("FiveFavoriteInvite");

    private static final Map<String, InviteType> valueIndex = new HashMap<>();
    private String value;

    InviteType(String value) {
        this.value = value;
    }

    static {
        for (InviteType type : InviteType.values()) {
            valueIndex.put(type.value, type);
        }
    }

    public String getValue() {
        return this.value;
    }

    /**
     * Matching is exact and case-sensitive: "Share" gives SHARE_INVITE, while "share" or null
     * gives MESSAGE_INVITE.
     */
    public static InviteType lookupByValue(String type) {
        InviteType inviteType = valueIndex.get(type);
        // Unknown values fall back to MESSAGE_INVITE
        return inviteType != null ? inviteType : MESSAGE_INVITE;
    }
}
