/*
 * Plays a conversation's unheard audio items in order through an ExoAudioPlayer. start loads the
 * playlist from the PlaylistSource and plays index 0. Each completion callback advances playIndex
 * and plays the next item; after the last one the player is stopped and the listener receives the
 * finished item. Playing a regular message marks it heard in the cached conversation and reports
 * its position to the listener, while skipForward and skipBackward move playIndex by hand.
 */
package ai.pop.talk.playback2;

import ai.pop.talk.conversation2.ConversationCache;
import ai.pop.talk.model.AudioItem;
import ai.pop.talk.model.Conversation;
import ai.pop.talk.model.Message;
import ai.pop.talk.utils.TalkUtils;

import logging.core.Logger2;

import java.util.List;

public class UnheardMessagePlayer {

    public interface PlaylistSource {
        List<AudioItem> getUnheardItems();
        int getUnheardCount();
        AudioItem getNextItem();
        int getMessageIndex(Message currentConversationMessage);
        boolean isAutoPlayEnabled();
    }

    public interface PlaybackListener {
        void onUnheardCountChanged(int messageIndex, Conversation conversation, Message onScreenMessage);
        void enqueue(AudioItem currentAudio);
    }

    /**
     * Null until start or reloadPlaylist runs. playItemAt reads it directly, so one of them must
     * come first.
     */
    private List<AudioItem> playlist;
    /**
     * Index of the item being played; moved by the completion callback and by the skip methods.
     */
    private int playIndex = 0;
    private PlaybackListener listener;
    private final AudioPlayer player;
    private String conversationId;
    private PlaylistSource source;

    public UnheardMessagePlayer(String conversationId, PlaylistSource source, PlaybackListener listener) {
        this.listener = listener;
        player = new ExoAudioPlayer();
        this.conversationId = conversationId;
        player.setListener(new AudioPlayer.PlayerCallback() {
            @Override
            public void onItemCompleted(AudioItem item) {
                Logger2.debug("#### Audio play completed");
                // The callback advances the index itself, so each completed item starts the next
                // one with no call from outside.
                playIndex++;
                if (hasNextItem()) {
                    playItemAt(playIndex);
                } else {
                    onItemFinished(item);
                }
            }

            @Override
            public void onStateChanged(int state) {
                Logger2.debug("#### playback state %s ", state);
            }

            @Override
            public void onError(String msg) {
                Logger2.error(msg);
            }
        });
        this.source = source;
    }

    private boolean canAutoAdvance() {
        // enqueue and clearQueue pass true to setSpeakerphone only while auto-play is disabled.
        return !source.isAutoPlayEnabled();
    }

    public void enqueue(final AudioItem item) {
        player.setSpeakerphone(canAutoAdvance());
        player.play(item);
    }

    public synchronized void skipForward() {
        // There is no upper bound here. Past the end, playItemAt only logs, and later completions
        // find no next item.
        playIndex = playIndex + 1;
        playItemAt(playIndex);
    }

    public synchronized void skipBackward() {
        if (playIndex > 0) {
            playIndex = playIndex - 1;
            playItemAt(playIndex);
        }
    }

    public void stop() {
        if (player.isPlaying()) {
            player.pause();
        }
    }

    public void start() {
        playIndex = 0;
        playlist = source.getUnheardItems();
        if (hasNextItem()) {
            playItemAt(playIndex);
        }
    }

    public void reloadPlaylist() {
        playlist = source.getUnheardItems();
    }

    private void playItemAt(final int index) {
        // An index past the end plays nothing and only logs.
        if (playlist.size() > 0 && index < playlist.size()) {
            final AudioItem item = playlist.get(index);
            Logger2.info("#### modifiedUnheardMessagesList size: %s ", playlist.size());

            enqueue(item);

            // Voice prompts are played but are neither marked heard nor reported to the listener.
            if (!item.isUnheardMessagesPrompt()) {
                final Message message = item.getMessage();
                TalkUtils.markMessageHeard(message, ConversationCache.getInstance().getConversation(conversationId));
                listener.onUnheardCountChanged(source.getMessageIndex(message) + 1, ConversationCache.getInstance().getConversation(conversationId), message);
            } else {
                Logger2.debug("Playing voice prompt");
            }
            Logger2.info("#### unheard messages count: %s ", source.getUnheardCount());
        } else {
            Logger2.info("Audio playlist is empty");
        }
    }

    private boolean hasNextItem() {
        // CollectionUtils.isNotEmpty is also false for a null playlist, so a completion that comes
        // before start plays nothing further.
        return org.apache.commons.collections4.CollectionUtils.isNotEmpty(playlist) && playIndex < playlist.size();
    }

    private void onItemFinished(AudioItem item) {
        player.stop(true);

        // Only a heard message pulls the source's next item. That item is played right away,
        // before the listener is told.
        if (item != null && item.isHeardMessage()) {
            enqueue(source.getNextItem());
        }

        listener.enqueue(item);
    }

    public boolean isPlaying() {
        return player.isPlaying();
    }

    public boolean hasQueuedItems() {
        return player.isReady();
    }

    public void pause() {
        player.pause();
    }

    public void resume() {
        // Delegates to player.stop(true), the same call that onItemFinished makes first.
        player.stop(true);
    }

    public void clearQueue() {
        player.setSpeakerphone(canAutoAdvance());
        // Reapplies the speakerphone choice, then calls player.resume.
        player.resume();
    }

    public AudioItem currentItem() {
        return player.getCurrentItem();
    }
}
