/*
 * The only sender message type defined is INVITE.
 */
package ai.pop.talk.statemachine.sender;

public enum SenderMessageType {
    INVITE
}
