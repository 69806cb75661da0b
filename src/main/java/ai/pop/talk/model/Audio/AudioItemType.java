/*
 * Names the kinds of audio items: heard and unheard messages, plus three kinds of prompt.
 */
package ai.pop.talk.model.Audio;

public enum AudioItemType {
    UNHEARD_MESSAGE,
    HEARD_MESSAGE,
    START_RECORD_PROMPT,
    END_PROMPT,
    UNHEARD_MESSAGES_PROMPT
}
