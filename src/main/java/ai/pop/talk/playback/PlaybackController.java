package ai.pop.talk.playback;

import ai.pop.talk.conversation2.VoiceRecordingSession;
import ai.pop.talk.model.AudioItem;
import ai.pop.talk.playback2.AudioPrompt;
import ai.pop.talk.playback2.MessagePlaylist;
import ai.pop.talk.playback2.UnheardMessagePlayer;

import timber.log.Timber;

/**
 * Drives one conversation's voice exchange: plays prompts and the unheard messages through the
 * UnheardMessagePlayer, and records replies with a VoiceRecordingSession.
 *
 * A record prompt is played first and recording starts when it has finished (the player's
 * listener reports that through onPlaybackStopped). While recording, togglePlayPause ends the
 * recording and sends it; stopRecording ends it without sending.
 *
 * Note on UnheardMessagePlayer's names: its resume() stops the player and clearQueue() resumes it.
 */
public class PlaybackController {
    private final String conversationId;
    private final MessagePlaylist playlist;
    private final UnheardMessagePlayer player;

    private VoiceRecordingSession recordingSession;
    /**
     * The last prompt or item this controller started, or null while the unheard queue plays.
     * onPlaybackStopped reads it to tell what has just finished.
     */
    private AudioItem startedItem;

    public PlaybackController(String conversationId, MessagePlaylist playlist, UnheardMessagePlayer player) {
        this.conversationId = conversationId;
        this.playlist = playlist;
        this.player = player;
    }

    /**
     * Plays the item (usually a prompt) now, in place of whatever was playing.
     */
    public synchronized void queue(AudioItem item) {
        play(item);
    }

    /**
     * Plays the item now, in place of whatever was playing.
     */
    public synchronized void play(AudioItem item) {
        if (item == null) {
            Timber.d("PlaybackController: nothing to play");
            return;
        }
        startedItem = item;
        player.enqueue(item);
    }

    /**
     * Plays the conversation's unheard messages from the first one.
     */
    public synchronized void playQueue() {
        startedItem = null;
        player.start();
    }

    /**
     * Starts the unheard queue over: the current item is dropped and the unheard messages play from
     * the first one.
     */
    public synchronized void stopQueue() {
        player.resume(); // stops the player and drops its item
        playQueue();
    }

    /**
     * While recording: ends the recording and sends it. Otherwise pauses what is playing, or
     * continues a paused item.
     */
    public synchronized void togglePlayPause() {
        if (isRecording()) {
            recordingSession.finishRecording();
            return;
        }
        if (player.isPlaying()) {
            player.pause();
        } else if (player.hasQueuedItems()) {
            player.clearQueue(); // resumes the paused item
        }
    }

    /**
     * Called when a prompt played through this controller (or the record prompt closing the queue)
     * has finished: after an unheard-messages prompt the unheard messages play (or, when there are
     * none, the record prompt); after a record prompt recording starts.
     */
    public synchronized void onPlaybackStopped() {
        AudioItem finished = startedItem;
        startedItem = null;
        if (finished != null && finished.isUnheardMessagesPrompt()) {
            if (playlist.getUnheardCount() > 0) {
                playQueue();
            } else {
                queue(playlist.getRecordPrompt(AudioPrompt.getPrompt(false)));
            }
        } else {
            startRecording();
        }
    }

    public synchronized boolean isRecording() {
        return recordingSession != null && recordingSession.isRecording();
    }

    /**
     * Ends the recording without sending it.
     */
    public synchronized void stopRecording() {
        if (isRecording()) {
            recordingSession.stopAndGetDuration();
        }
    }

    /**
     * The current recording level, 0 when not recording.
     */
    public synchronized float getAmplitude() {
        return isRecording() ? recordingSession.getRecordingLevel() : 0f;
    }

    public int getUnheardCount() {
        return playlist.getUnheardCount();
    }

    /**
     * Ends any recording without sending it and stops playback.
     */
    public synchronized void stopAll() {
        stopRecording();
        startedItem = null;
        player.resume(); // stops the player and drops its item
    }

    /**
     * stopAll, then frees the recorder's speech recognizer. Used when the screen goes away.
     */
    public synchronized void release() {
        stopAll();
        if (recordingSession != null) {
            recordingSession.discardRecording();
            recordingSession = null;
        }
    }

    private void startRecording() {
        if (isRecording()) {
            return;
        }
        player.stop();
        recordingSession = new VoiceRecordingSession(conversationId);
        recordingSession.startRecording();
    }
}
