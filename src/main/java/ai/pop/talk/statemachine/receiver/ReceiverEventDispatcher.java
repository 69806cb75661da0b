/*
 * Runs an event on a message unless the message carries a control type that is not supported.
 */
package ai.pop.talk.statemachine.receiver;

import ai.pop.talk.model.ControlMessageType;
import ai.pop.talk.utils.json.JsonUtils;
import logging.core.Logger2;

public class ReceiverEventDispatcher {
    public static void dispatch(ReceiverEvent event, ReceiverMessage message) {
        Logger2.debug(event.getClass().getName());
        ControlMessageType controlMessageType = message.getType();
        // A null type counts as supported, so ordinary messages always reach the event; an
        // unsupported type is debug-logged with the message as JSON and then dropped.
        if (controlMessageType != null && !controlMessageType.isSupported()) {
            Logger2.debug("not going to execute this event " + event.getClass().getName()
                    + " for message: " + JsonUtils.getGson().toJson(message));
            return;
        }
        event.handle(message);
    }
}
