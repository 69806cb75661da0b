// Stand-in for com.google.android.exoplayer2.Player from ExoPlayer 2.x (not served here): the
// player interface, its playback states and its event listener, with only the members the app
// calls. SimpleExoPlayer implements it over the platform's android.media.MediaPlayer.
package com.google.android.exoplayer2;

public interface Player {

    /** No media prepared, or the player was stopped or failed. */
    int STATE_IDLE = 1;
    /** Media is being prepared and cannot play yet. */
    int STATE_BUFFERING = 2;
    /** Media can play at once (it plays while playWhenReady is true). */
    int STATE_READY = 3;
    /** Playback reached the end of the media. */
    int STATE_ENDED = 4;

    /** Hears of state changes and errors; both are called on the player's thread. */
    interface EventListener {
        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        void onPlayerError(ExoPlaybackException error);
    }

    /** An EventListener whose methods do nothing, to override only what is needed. */
    abstract class DefaultEventListener implements EventListener {
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
        }
    }

    void addListener(EventListener listener);

    void removeListener(EventListener listener);

    int getPlaybackState();

    void setPlayWhenReady(boolean playWhenReady);

    boolean getPlayWhenReady();

    void seekTo(long positionMs);

    void stop();

    void release();

    /** Duration in ms, or a negative value while unknown. */
    long getDuration();

    long getCurrentPosition();
}
