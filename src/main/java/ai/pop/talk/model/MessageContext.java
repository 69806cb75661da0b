/*
 * Names the context a message was sent from, pairing each one with a string value and the
 * InviteType used for it. Five contexts map to MESSAGE_INVITE. The SMS widget voice-and-text
 * response maps to SMS_RESPONSE_NO_INVITE, and a plain missed call maps to
 * AUTO_RESPONSE_MISSED_CALL.
 */
package ai.pop.talk.model;

import ai.pop.talk.invites.InviteType;

public enum MessageContext {
    APP("app", InviteType.MESSAGE_INVITE),
    SMS_WIDGET_RESPONSE_VOICE_AND_TEXT("smsWidgetResponseVoiceAndText", InviteType.SMS_RESPONSE_NO_INVITE),
    MISSED_CALL_WIDGET("missedCallWidget", InviteType.MESSAGE_INVITE),
    HOME_SCREEN_WIDGET("homeScreenWidget", InviteType.MESSAGE_INVITE),
    RECEIVER_MISSED_CALL_WIDGET("receiverMissedCall", InviteType.MESSAGE_INVITE),
    SMS_QUICK_RESPONSE_MISSED_CALL("smsQuickResponseMissedCall", InviteType.MESSAGE_INVITE),
    MISSED_CALL("missedCall", InviteType.AUTO_RESPONSE_MISSED_CALL);
    private String value;
    private InviteType inviteType;

    public InviteType getInviteType() {
        return inviteType;
    }

    MessageContext(String value, InviteType inviteType) {
        this.value = value;
        this.inviteType = inviteType;
    }

    public String getValue() {
        return value;
    }
}
