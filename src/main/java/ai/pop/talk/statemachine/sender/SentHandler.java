/*
 * Marks an uploaded or send-initiated message as SENT, sends a local invite when the app is not
 * the default SMS app, logs setup completion and updates the stored published message.
 */
package ai.pop.talk.statemachine.sender;

import ai.pop.talk.conversation2.MessageDbUpdater;
import ai.pop.talk.invites.InviteProperties;
import ai.pop.talk.invites.InviteSender;
import ai.pop.talk.utils.AnalyticsEvents;
import ai.pop.talk.utils.InviteHelper;
import ai.pop.talk.utils.TalkUtils;

public class SentHandler implements SenderMessageHandler {
    @Override
    public void handle(SenderMessage message) {
        if (message.getState() == SenderMessageState.MEDIA_FILES_UPLOADED ||
                message.getState() == SenderMessageState.SEND_INITIATED) {

            // The state changes first, so the invite, the analytics event and the database update
            // are all given the message already in SENT.
            message.applyState(SenderMessageState.SENT);

            if (!TalkUtils.isDefaultSmsApp()) {
                InviteProperties inviteProperties = InviteHelper.createInviteFromMessage(message);
                InviteSender.getInstance().sendLocal(inviteProperties);
            }

            AnalyticsEvents.logSetupComplete(message);

            MessageDbUpdater.updatePublishedSenderMessage(message);
        } else {
            // A wrong starting state throws here instead of being logged, and the message is left
            // unchanged.
            throw new IllegalStateException("Failed to change state from");
        }
    }
}
