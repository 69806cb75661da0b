package ai.pop.talk.playback2;

import ai.pop.talk.model.AudioItem;

/**
 * Plays one audio item at a time and reports its end, state changes and errors.
 */
public interface AudioPlayer {

    /** States reported to onStateChanged. */
    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    interface PlayerCallback {
        void onItemCompleted(AudioItem item);

        void onStateChanged(int state);

        void onError(String msg);
    }

    void setListener(PlayerCallback callback);

    /**
     * Stops what is playing and plays item from its start.
     */
    void play(AudioItem item);

    void pause();

    /**
     * Continues a paused item.
     */
    void resume();

    /**
     * Stops playback; with reset the current item is forgotten too.
     */
    void stop(boolean reset);

    boolean isPlaying();

    /**
     * True while an item is loaded (playing or paused).
     */
    boolean isReady();

    /**
     * Loudspeaker when on, otherwise the earpiece (voice call stream).
     */
    void setSpeakerphone(boolean on);

    AudioItem getCurrentItem();
}
