/*
 * Marks a message as heard. handle sets HEARD unless the heard acknowledgement has already
 * succeeded or failed. A background task then stores the status, refreshes the badge, the
 * conversation's read state and user properties, sends a HEARD_ACKNOWLEDGED status and notifies
 * the optional callback. Unlike the other receivers it never calls processReceived and reports
 * UN_KNOW as its source.
 */
package ai.pop.talk.statemachine.receiver;

import ai.pop.talk.app2.TaskRunner;
import ai.pop.talk.amplitude.UserPropertiesTracker;
import ai.pop.talk.conversation2.ConversationCache;
import ai.pop.talk.database.PopDatabaseHelper;
import ai.pop.talk.utils.AnalyticsEvents;
import ai.pop.talk.utils.MessageHelper;
import ai.pop.talk.utils.ReceiverMessageHandler;
import logging.core.Logger2;

public class HeardMessageReceiver extends BaseMessageReceiver {

    private static final String TAG = "ai.pop.talk.statemachine.receiver.q";
    /**
     * The callback may be null; markHeard checks for null before calling it.
     */
    private final ReceiverMessageHandler callback;

    public HeardMessageReceiver(ReceiverMessageHandler callback) {
        this.callback = callback;
    }

    @Override
    public ReceiverType getReceiverType() {
        return ReceiverType.UN_KNOW;
    }

    @Override
    public void handle(ReceiverMessage message) {
        // Only the two states reached after a heard acknowledgement are rejected. For example,
        // RECEIVED (0), DELIVERY_ACKNOWLEDGED (3) or an already HEARD message (5) all pass and
        // repeat the update.
        boolean isValidState = message.getState() != ReceiverMessageState.HEARD_ACKNOWLEDGED
                && message.getState() != ReceiverMessageState.HEARD_ACKNOWLEDGE_FAILED;
        if (isValidState) {
            message.updateState(ReceiverMessageState.HEARD);
            updateAndNotify(message, callback);
        } else {
            Logger2.report(new IllegalStateException());
        }
    }

    private void updateAndNotify(ReceiverMessage message, ReceiverMessageHandler callback) {
        try {
            // markHeard runs asynchronously, so the analytics call below can run before it
            // finishes. The catch covers only scheduling and logging, not exceptions inside
            // markHeard.
            TaskRunner.runTask("update message", () -> markHeard(message, callback));
            if (message.getType() == null) {
                // Only messages without a control type are logged as heard, with the heard context
                // taken from the cached conversation.
                AnalyticsEvents.logMessageHeard(message, ConversationCache.getInstance().getConversation(message.getConversationId()).getHeardMessageContext());
            }
        } catch (Exception e) {
            Logger2.error(e, "Failed to send status message");
        }
    }

    private void markHeard(ReceiverMessage message, ReceiverMessageHandler callback) {
        // This writes through PopDatabaseHelper directly rather than MessageDbUpdater, storing the
        // HEARD value 5 set in handle.
        PopDatabaseHelper.getInstance().updateMessageStatus(message.getState().getValue(), message.getMessageId());
        refreshBadge();
        ConversationCache.getInstance().getConversation(message.getConversationId()).onPopMessageRead();
        UserPropertiesTracker.getInstance().refresh();
        MessageHelper.sendReceivedStatus(message, ReceiverMessageState.HEARD_ACKNOWLEDGED);
        if (callback != null) {
            callback.onReceiverMessage(message);
        }
    }
}
