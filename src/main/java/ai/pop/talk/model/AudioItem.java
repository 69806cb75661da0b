/*
 * Pairs a message with the ExoPlayer MediaSource that plays it and a kind tag from AudioItemType.
 * Each is* predicate compares that tag with one distinct constant, so at most one of them returns
 * true for an item. The tag is not checked for null, and each predicate dereferences it.
 */
package ai.pop.talk.model;

import ai.pop.talk.model.Audio.AudioItemType;

import com.google.android.exoplayer2.source.MediaSource;

public class AudioItem {
    private Message message;
    private MediaSource mediaSource;
    private final AudioItemType audioItemType;

    public Message getMessage() {
        return message;
    }
    public AudioItem(Message message, MediaSource mediaSource, AudioItemType audioItemType) {
        this.message = message;
        this.mediaSource = mediaSource;
        this.audioItemType = audioItemType;
    }

    public MediaSource getMediaSource() {
        return mediaSource;
    }

    public boolean isUnheardMessagesPrompt() {
        // For enum constants, equals behaves like == on the constant.
        return audioItemType.equals(AudioItemType.UNHEARD_MESSAGES_PROMPT);
    }

    public boolean isHeardMessage() {
        return audioItemType.equals(AudioItemType.HEARD_MESSAGE);
    }

    public boolean isStartRecordingPrompt() {
        return audioItemType.equals(AudioItemType.START_RECORD_PROMPT);
    }

    public boolean isEndPrompt() {
        return audioItemType.equals(AudioItemType.END_PROMPT);
    }
}
