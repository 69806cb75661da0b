/*
 * Plays audio items with one platform MediaPlayer per item. play, pause, resume and stop are run
 * on the main thread, where start builds a player, prepares it asynchronously and starts it in
 * onPrepared. Each player's listeners compare that player with the current mediaPlayer field, so
 * events from a replaced or released player are ignored. State changes, completions and errors go
 * to the single PlayerCallback given to setListener.
 */
package ai.pop.talk.playback2;

import ai.pop.talk.model.AudioItem;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import com.appscope.prefs.AppContextHolder;

import timber.log.Timber;

/**
 * AudioPlayer for the items' media sources. (ExoPlayer is not available in this build; the media
 * named by each item's source is played with the platform MediaPlayer.) All player work runs on the
 * main thread; callbacks arrive there too.
 */
public class ExoAudioPlayer implements AudioPlayer {

    /**
     * onMain uses this handler to post work from other threads onto the main looper.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Context context = AppContextHolder.getContext();

    private PlayerCallback callback;
    private MediaPlayer mediaPlayer;
    private AudioItem currentItem;
    /**
     * True from onPrepared until the item completes or its player is released; isPlaying, isReady
     * and resume all require it.
     */
    private boolean prepared;
    /**
     * Read only when start builds a player, so a change through setSpeakerphone affects the audio
     * usage of the next item, not the one already playing.
     */
    private boolean speakerphone = true;
    /**
     * Set by a pause that arrives while the player is still preparing; onPrepared then reports
     * READY without starting, and resume clears it.
     */
    private boolean pausedBeforeReady;

    @Override
    public void setListener(PlayerCallback callback) {
        this.callback = callback;
    }

    @Override
    public void play(AudioItem item) {
        onMain(() -> start(item));
    }

    @Override
    public void pause() {
        onMain(() -> {
            // Before preparation has finished there is nothing to pause yet, so the pause is only
            // recorded and carried out by onPrepared skipping start.
            if (mediaPlayer != null && !prepared) {
                pausedBeforeReady = true;
            } else if (mediaPlayer != null && prepared && mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
        });
    }

    @Override
    public void resume() {
        onMain(() -> {
            pausedBeforeReady = false;
            if (mediaPlayer != null && prepared && !mediaPlayer.isPlaying()) {
                mediaPlayer.start();
                reportState(STATE_READY);
            }
        });
    }

    @Override
    public void stop(boolean reset) {
        onMain(() -> {
            // The player is released either way; without reset, getCurrentItem still returns the
            // old item, while isReady turns false because mediaPlayer is now null.
            releasePlayer();
            if (reset) {
                currentItem = null;
            }
            reportState(STATE_IDLE);
        });
    }

    @Override
    public synchronized boolean isPlaying() {
        try {
            // MediaPlayer.isPlaying throws IllegalStateException in some player states; that case
            // counts as not playing.
            return mediaPlayer != null && prepared && mediaPlayer.isPlaying();
        } catch (IllegalStateException e) {
            return false;
        }
    }

    @Override
    public synchronized boolean isReady() {
        return mediaPlayer != null && prepared && currentItem != null;
    }

    @Override
    public void setSpeakerphone(boolean on) {
        speakerphone = on;
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            audioManager.setSpeakerphoneOn(on);
        }
    }

    @Override
    public synchronized AudioItem getCurrentItem() {
        return currentItem;
    }

    private synchronized void start(AudioItem item) {
        // Releasing first clears mediaPlayer, so late callbacks from the previous item's player
        // fail their identity checks.
        releasePlayer();
        pausedBeforeReady = false;
        currentItem = item;
        // A null item or source leaves currentItem null and reports an error without creating a
        // player.
        if (item == null || item.getMediaSource() == null) {
            reportError("Nothing to play");
            return;
        }
        MediaPlayer player = new MediaPlayer();
        mediaPlayer = player;
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .setUsage(speakerphone ? AudioAttributes.USAGE_MEDIA : AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .build());
        player.setOnPreparedListener(mp -> onPrepared(mp));
        // The item is captured here, so onItemCompleted names the item this player played even
        // after currentItem has changed.
        player.setOnCompletionListener(mp -> onCompleted(mp, item));
        player.setOnErrorListener((mp, what, extra) -> {
            onFailed(mp, "Playback error " + what + "/" + extra);
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            return true;
        });
        try {
            player.setDataSource(context, item.getMediaSource().getUri());
            // BUFFERING is reported before prepareAsync; READY follows from onPrepared, or
            // onFailed reports an error if setup throws.
            reportState(STATE_BUFFERING);
            player.prepareAsync();
        } catch (Exception e) {
            Timber.w(e, "Cannot play %s", item.getMediaSource().getUri());
            onFailed(player, "Cannot play " + item.getMediaSource().getUri() + ": " + e.getMessage());
        }
    }

    private synchronized void onPrepared(MediaPlayer player) {
        if (player != mediaPlayer) {
            return;
        }
        prepared = true;
        if (pausedBeforeReady) {
            pausedBeforeReady = false;
            reportState(STATE_READY);
            return;
        }
        player.start();
        reportState(STATE_READY);
    }

    private void onCompleted(MediaPlayer player, AudioItem item) {
        synchronized (this) {
            if (player != mediaPlayer) {
                return;
            }
            // mediaPlayer is kept after completion but prepared is false, so resume does nothing
            // until the next play.
            prepared = false;
        }
        // The state and completion callbacks run after the lock has been released.
        reportState(STATE_ENDED);
        if (callback != null) {
            callback.onItemCompleted(item);
        }
    }

    private void onFailed(MediaPlayer player, String message) {
        synchronized (this) {
            if (player != mediaPlayer) {
                return;
            }
            releasePlayer();
        }
        reportError(message);
    }

    private synchronized void releasePlayer() {
        if (mediaPlayer != null) {
            MediaPlayer player = mediaPlayer;
            // The field is cleared before reset and release, so any listener of this player that
            // fires afterwards sees a different mediaPlayer and returns.
            mediaPlayer = null;
            prepared = false;
            try {
                // reset can throw in some states; release still runs afterwards.
                player.reset();
            } catch (IllegalStateException ignored) {
            }
            player.release();
        }
    }

    private void reportState(int state) {
        if (callback != null) {
            callback.onStateChanged(state);
        }
    }

    private void reportError(String message) {
        if (callback != null) {
            callback.onError(message);
        }
    }

    private void onMain(Runnable task) {
        // On the main thread the task runs at once; from any other thread it is posted, so the
        // call returns before the work is done.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            mainHandler.post(task);
        }
    }
}
