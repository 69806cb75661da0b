package ai.pop.talk.playback2;

import ai.pop.talk.model.Audio.AudioItemType;
import ai.pop.talk.resources.Resources2;

/**
 * A spoken or chime prompt played around messages and recordings: which raw clip it is and what
 * kind of audio item it becomes. Record prompts (START_RECORD_PROMPT) end in recording; unheard
 * messages prompts (UNHEARD_MESSAGES_PROMPT) lead into the unheard messages.
 */
public final class AudioPrompt {
    /** Clips "playing 0 messages" to "playing 8 messages". */
    private static final int MAX_COUNTED_CLIP = 8;

    private final int rawResourceId;
    private final AudioItemType type;
    private final boolean announcesCount;

    private AudioPrompt(int rawResourceId, AudioItemType type, boolean announcesCount) {
        this.rawResourceId = rawResourceId;
        this.type = type;
        this.announcesCount = announcesCount;
    }

    /**
     * The prompt played before recording starts: only a chime when the microphone is already on,
     * otherwise the spoken "send a response" prompt.
     */
    public static AudioPrompt getPrompt(boolean micEnabled) {
        return new AudioPrompt(micEnabled ? Resources2.Raw.end_chime : Resources2.Raw.send_response_prompt,
                AudioItemType.START_RECORD_PROMPT, false);
    }

    /**
     * With pending (unheard) messages, the prompt that leads into them; otherwise the record prompt
     * of getPrompt(micEnabled).
     */
    public static AudioPrompt getPrompt(boolean micEnabled, boolean hasPendingMessages) {
        if (hasPendingMessages) {
            return create(false);
        }
        return getPrompt(micEnabled);
    }

    /**
     * The prompt that leads the unheard messages. With announceCount it says how many there are
     * ("playing 3 messages", up to 8; more are "playing new messages").
     */
    public static AudioPrompt create(boolean announceCount) {
        return new AudioPrompt(Resources2.Raw.playing_new_messages, AudioItemType.UNHEARD_MESSAGES_PROMPT, announceCount);
    }

    /**
     * The chime that closes a playlist.
     */
    static AudioPrompt endPrompt() {
        return new AudioPrompt(Resources2.Raw.end_chime, AudioItemType.END_PROMPT, false);
    }

    AudioItemType getType() {
        return type;
    }

    /**
     * The clip to play when unheardCount messages follow.
     */
    int getRawResourceId(int unheardCount) {
        if (announcesCount && unheardCount >= 0 && unheardCount <= MAX_COUNTED_CLIP) {
            return Resources2.Raw.playing_0 + unheardCount;
        }
        return rawResourceId;
    }
}
