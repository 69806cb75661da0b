/*
 * The single operation shared by the events and receivers here: apply one step to one message.
 */
package ai.pop.talk.statemachine.receiver;

public interface ReceiverEvent {
    void handle(ReceiverMessage message);
}
