/*
 * Receiver-message callback whose default does nothing; subclasses may override it.
 */
package ai.pop.talk.utils;

import ai.pop.talk.statemachine.receiver.ReceiverMessage;

public class ReceiverMessageHandler {

    public void onReceiverMessage(ReceiverMessage m) {
        // nothing
    }
}
