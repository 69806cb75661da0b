/*
 * Looks up a receiver message by id in the local database and hands it, with a new
 * ReceiverMessageHandler, to ReceiverEventDispatcher. A single instance, created when the class
 * loads, serves all callers.
 */
package ai.pop.talk.app2;

import ai.pop.talk.database.PopDatabaseHelper;
import ai.pop.talk.statemachine.ReceiverMessageHandler;
import ai.pop.talk.statemachine.receiver.ReceiverEventDispatcher;
import ai.pop.talk.statemachine.receiver.ReceiverMessage;

public class MessageRouter {
    private static final MessageRouter instance;

    static {
        instance = new MessageRouter();
    }

    public static synchronized MessageRouter getInstance() {
        return instance;
    }

    /**
     * An unknown id is only logged at debug level; nothing is dispatched and the caller gets no
     * error.
     */
    public void forwardMessage(String messageId) {
        ReceiverMessage receiverMessage = PopDatabaseHelper.getInstance().getReceiverMessage(messageId);
        if (receiverMessage != null) {
            ReceiverEventDispatcher.dispatch(new ReceiverMessageHandler(), receiverMessage);
        } else {
            timber.log.Timber.d("Message not available in local data base");
        }
    }
}
