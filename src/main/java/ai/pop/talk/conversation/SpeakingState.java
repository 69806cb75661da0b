/*
 * Two states for speech output: actively speaking, or idle.
 */
package ai.pop.talk.conversation;

public enum SpeakingState {
    SPEAKING,
    IDLE
}
