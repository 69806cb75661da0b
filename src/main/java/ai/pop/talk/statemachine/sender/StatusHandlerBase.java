/*
 * Shared persistence step for the acknowledgement handlers: the new state, message id and current
 * UTC time are written to the database, and a status broadcast follows.
 */
package ai.pop.talk.statemachine.sender;

import ai.pop.talk.app2.TaskRunner;
import ai.pop.talk.database.PopDatabaseHelper;
import ai.pop.talk.utils.TalkUtils;
import ai.pop.talk.utils.TimeFormatter;

public abstract class StatusHandlerBase implements SenderMessageHandler {
    protected void persistAndNotify(final SenderMessage message) {
        // The task captures the message object itself, so saveStatus reads its state when the task
        // runs.
        TaskRunner.execute("updateStatus", () -> saveStatus(message));
    }

    private static void saveStatus(final SenderMessage message) {
        PopDatabaseHelper sqLiteHelper = PopDatabaseHelper.getInstance();
        sqLiteHelper.updateOpenedTimestamp(message.getState().getValue(), message.getMessageId(), TimeFormatter.nowUtcTimestamp());
        TalkUtils.sendStatusBroadcast(message);
    }
}
