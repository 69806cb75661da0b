/*
 * The one-method contract that the sender state handlers implement.
 */
package ai.pop.talk.statemachine.sender;

public interface SenderMessageHandler {
    void handle(SenderMessage message);
}
