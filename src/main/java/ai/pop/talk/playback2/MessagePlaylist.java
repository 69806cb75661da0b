package ai.pop.talk.playback2;

import ai.pop.talk.database.AudioFileManager;
import ai.pop.talk.model.AudioItem;
import ai.pop.talk.model.Message;
import ai.pop.talk.utils.TalkUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The messages of one conversation that are waiting to be heard, in play order, as the source of an
 * UnheardMessagePlayer, plus the prompts played around them.
 *
 * A playlist is the playable unheard messages (downloaded ones, up to the first that is still
 * downloading). The closing prompt is not part of it: the player asks getNextItem for what follows
 * the last heard message, which is the record prompt when response prompts are enabled (so
 * recording a reply follows), otherwise the end chime.
 */
public class MessagePlaylist implements UnheardMessagePlayer.PlaylistSource {

    private final List<Message> messages = new ArrayList<>();
    private boolean autoPlayEnabled;
    private boolean responsePromptEnabled;

    public synchronized void setMessages(List<Message> newMessages) {
        messages.clear();
        if (newMessages != null) {
            messages.addAll(newMessages);
        }
    }

    public synchronized void removeMessage(Message message) {
        messages.remove(message);
    }

    public synchronized void setAutoPlayEnabled(boolean enabled) {
        autoPlayEnabled = enabled;
    }

    @Override
    public synchronized boolean isAutoPlayEnabled() {
        return autoPlayEnabled;
    }

    public synchronized void setResponsePromptEnabled(boolean enabled) {
        responsePromptEnabled = enabled;
    }

    @Override
    public synchronized List<AudioItem> getUnheardItems() {
        List<AudioItem> items = new ArrayList<>();
        for (Message message : TalkUtils.collectAvailableAudio(unheardMessages(), "MessagePlaylist", false)) {
            items.add(AudioFileManager.getInstance().toAudioItem(message));
        }
        return items;
    }

    @Override
    public synchronized int getUnheardCount() {
        return unheardMessages().size();
    }

    /**
     * What follows a heard message that was played on its own: the first unheard message when one
     * is ready, otherwise the closing prompt.
     */
    @Override
    public synchronized AudioItem getNextItem() {
        List<Message> playable = TalkUtils.collectAvailableAudio(unheardMessages(), "MessagePlaylist", false);
        if (!playable.isEmpty()) {
            return AudioFileManager.getInstance().toAudioItem(playable.get(0));
        }
        return closingPrompt();
    }

    /**
     * Position of the message in this playlist, or -1.
     */
    @Override
    public synchronized int getMessageIndex(Message message) {
        return messages.indexOf(message);
    }

    /**
     * The record prompt as an item to play.
     */
    public AudioItem getRecordPrompt(AudioPrompt prompt) {
        return toAudioItem(prompt);
    }

    public synchronized AudioItem toAudioItem(AudioPrompt prompt) {
        return promptItem(prompt, getUnheardCount());
    }

    /**
     * The prompt that leads this playlist's unheard messages (counting them if the prompt does).
     */
    public synchronized AudioItem withPrompt(AudioPrompt prompt) {
        return promptItem(prompt, getUnheardCount());
    }

    private AudioItem closingPrompt() {
        AudioPrompt prompt = responsePromptEnabled ? AudioPrompt.getPrompt(false) : AudioPrompt.endPrompt();
        return promptItem(prompt, 0);
    }

    private static AudioItem promptItem(AudioPrompt prompt, int unheardCount) {
        return new AudioItem(null, MediaSources.fromRawResource(prompt.getRawResourceId(unheardCount)), prompt.getType());
    }

    private List<Message> unheardMessages() {
        List<Message> unheard = new ArrayList<>();
        for (Message message : messages) {
            if (!message.isHeard() && !message.isDeletedMessage()) {
                unheard.add(message);
            }
        }
        return unheard;
    }
}
