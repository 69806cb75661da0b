/*
 * Plays the onboarding intro video in an ExoPlayer view with no playback controls; it starts muted
 * and loops while muted. Touching the video toggles sound and restarts from the beginning when
 * sound comes on. When the sound-on video ends, or when polling finds it at 80% or more after
 * setVideoWentToBackground(true), finishVideo stops playback, tells the DismissListener and
 * records in preferences that the intro was shown. The playbackState field only records play,
 * pause and stop requests for isPlaying and isPaused; the player's own state drives the listener
 * and the polling.
 */
package ai.pop.talk.adapters;

import ai.pop.talk.R;
import ai.pop.talk.app2.PreferenceKeys;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;

public class PopIntroVideoView extends RelativeLayout {
    private final Runnable progressTask = this::updateProgress;
    private final Player.DefaultEventListener playerListener = new Player.DefaultEventListener() {
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            super.onPlayerStateChanged(playWhenReady, playbackState);
            timber.log.Timber.d("# onPlayerStateChanged %s ", playbackState);

            // Becoming ready while set to play starts the progress polling chain.
            if (playWhenReady && playbackState == Player.STATE_READY) {
                updateProgress();
            } else if (playbackState == Player.STATE_ENDED) {
                // While muted, the video loops from the start; with sound on, reaching the end
                // finishes the intro.
                if (muted) {
                    replay();
                } else {
                    // Qualified because the method parameter playbackState shadows the field here.
                    PopIntroVideoView.this.playbackState = PlaybackState.STOPPED;
                    // finishVideo must run before mute, because it only acts while muted is still
                    // false.
                    finishVideo();
                    mute();
                }
            }
        }

        // Here playbackState is the view's field, since no parameter shadows it.
        private void replay() {
            playbackState = PlaybackState.PLAYING;
            player.seekTo(0);
            player.setPlayWhenReady(true);
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            super.onPlayerError(error);
            timber.log.Timber.w(error);
        }
    };
    private float savedVolume;
    private Handler handler;
    private ImageView playButton;
    private DismissListener dismissListener;
    private SimpleExoPlayer player;
    private PlayerView playerView;
    /**
     * Starts null, so isPlaying and isPaused are both false until play, pause, a touch or a replay
     * sets it.
     */
    private PlaybackState playbackState;
    private boolean muted;
    private boolean videoWentToBackground;

    public PopIntroVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    private void initViews(Context context) {
        // With a null root, inflate returns the layout unattached, and addView below attaches it
        // to this view.
        View view = LayoutInflater.from(context).inflate(R.layout.intro_onboarding_video, null, true);

        playerView = view.findViewById(R.id.player_view);

        playButton = view.findViewById(R.id.videoPlayButton);

        handler = new Handler();

        if (player == null) {
            initPlayer();
        }

        addView(view);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initPlayer() {
        playerView.requestFocus();
        playerView.setUseController(false);
        DefaultTrackSelector trackSelector = new DefaultTrackSelector();
        RenderersFactory renderersFactory = new DefaultRenderersFactory(com.appscope.prefs.AppContextHolder.getContext());

        player = ExoPlayerFactory.newSimpleInstance(renderersFactory, trackSelector);

        playerView.setPlayer(player);

        // The volume is saved before muting so unmute can restore the player's original level.
        savedVolume = player.getVolume();

        player.setVolume(0);
        muted = true;

        player.addListener(playerListener);
        // Touches go to onVideoTouched, whose false return leaves the event unconsumed.
        playerView.setOnTouchListener((view, motionEvent) -> onVideoTouched(view, motionEvent));

    }

    /**
     * Any touch marks the view as playing and flips the sound. Muted goes to unmute, which
     * restarts with sound. Sound-on goes back to muted playback, which keeps running and loops at
     * the end.
     */
    private boolean onVideoTouched(View view, MotionEvent motionEvent) {
        playbackState = PlaybackState.PLAYING;
        if (!muted) {
            mute();
        } else {
            unmute();
        }
        return false;
    }

    /**
     * Seeks to 0 so a sound-on run always begins at the start, and hides the play button shown
     * while muted.
     */
    private void unmute() {
        muted = false;
        player.setVolume(savedVolume);
        player.seekTo(0);
        player.setPlayWhenReady(true);
        playButton.setVisibility(GONE);
    }

    public void play() {
        this.playbackState = PlaybackState.PLAYING;
        player.setPlayWhenReady(true);
    }

    /**
     * Does nothing when already muted, so the volume and button are only changed on a real switch.
     */
    public void mute() {
        if (!muted) {
            muted = true;
            player.setVolume(0);
            playButton.setVisibility(VISIBLE);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // The queued poll is removed before release so it cannot run against a released player.
        handler.removeCallbacks(progressTask);
        player.release();
        this.playbackState = PlaybackState.STOPPED;
        super.onDetachedFromWindow();
    }

    /**
     * Reschedules itself through progressTask. Removing any queued task first keeps a single chain
     * of polls, even when the listener calls this again.
     */
    private void updateProgress() {
        long duration = player == null ? 0 : player.getDuration();
        long position = player == null ? 0 : player.getCurrentPosition();

        float progressPercent = getProgressPercent(position, duration);

        handler.removeCallbacks(progressTask);

        // Once backgrounded and at least 80% through, finishVideo is tried and no new poll is
        // posted, even if finishVideo does nothing.
        if (progressPercent >= 80 && isVideoWentToBackground()) {
            finishVideo();
        } else {
            int playbackState = player == null ? Player.STATE_IDLE : player.getPlaybackState();
            // An idle or ended player gets no further poll, which ends the chain until the
            // listener starts it again.
            if (playbackState != Player.STATE_IDLE && playbackState != Player.STATE_ENDED) {
                long delayMs;
                if (player.getPlayWhenReady() && playbackState == Player.STATE_READY) {
                    // Aims the next poll just past the next whole second of playback. Position
                    // 12350 gives 650 ms; 12900 would give 100, which is under 200, so it becomes
                    // 1100.
                    delayMs = 1000 - (position % 1000);
                    if (delayMs < 200) {
                        delayMs += 1000;
                    }
                } else {
                    // While paused or buffering, polling simply runs every second.
                    delayMs = 1000;
                }
                handler.postDelayed(progressTask, delayMs);
            }
        }
    }

    private void finishVideo() {
        // Only a sound-on finish counts, and only while a listener is set. Removing the player
        // listener first means later player state changes no longer reach this view.
        if (dismissListener != null && !muted) {
            playbackState = PlaybackState.STOPPED;
            player.removeListener(playerListener);
            player.stop();
            dismissListener.onVideoPlayFinished();
            com.appscope.prefs.AppContextHolder.put(PreferenceKeys.isIntroVideoShown, true);
        }
    }

    /**
     * Rounds position/duration to a whole percent; 45000 of 60000 ms gives 75. A zero duration
     * with zero position is NaN, which rounds to 0, so a null player reads as 0%.
     */
    public static float getProgressPercent(long position, long duration) {
        return Math.round(((float) position / (float) duration) * 100);
    }

    public void setOnDismissVideoHeaderListener(DismissListener listener) {
        this.dismissListener = listener;
    }

    private boolean isVideoWentToBackground() {
        return videoWentToBackground;
    }

    public void setVideoWentToBackground(boolean videoWentToBackground) {
        this.videoWentToBackground = videoWentToBackground;
    }

    public void pause() {
        this.playbackState = PlaybackState.PAUSED;
        player.setPlayWhenReady(false);
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.PLAYING;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.PAUSED;
    }

    private enum PlaybackState {
        PLAYING,
        PAUSED,
        STOPPED,
    }

    public interface DismissListener {
        void onVideoPlayFinished();
    }
}
