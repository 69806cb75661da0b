/*
 * Callback with one method per kind of event: status messages and sender messages.
 */
package ai.pop.talk.mqtt.sender;

import ai.pop.talk.model.StatusMessage;
import ai.pop.talk.statemachine.sender.SenderMessage;

public interface MessageEventListener {
    void onStatusMessage(StatusMessage statusMessage);

    void onSenderMessage(SenderMessage senderMessage);
}
