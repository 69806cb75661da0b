/*
 * Logs the handler's class name as an event, then runs the handler on the message.
 */
package ai.pop.talk.statemachine.sender;

import logging.core.Logger2;

public class SenderMessageDispatcher {
    public static void dispatch(SenderMessageHandler event, SenderMessage message) {
        Logger2.logEvent(event.getClass().getName());
        event.handle(message);
    }
}
