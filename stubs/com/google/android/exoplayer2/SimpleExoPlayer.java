// Stand-in for com.google.android.exoplayer2.SimpleExoPlayer from ExoPlayer 2.x (not served here).
// It hands playback to the platform's android.media.MediaPlayer: prepare() opens the source's Uri
// (file path, file://, content://, android.resource:// or http(s)://) and prepares it
// asynchronously; the Player states, playWhenReady, seeking, volume, the video surface and the
// listeners behave as ExoPlayer's do for one progressive media file.
package com.google.android.exoplayer2;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.video.VideoListener;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;

public class SimpleExoPlayer implements Player {

    /** What getDuration returns while the duration is unknown (ExoPlayer's C.TIME_UNSET). */
    private static final long TIME_UNSET = Long.MIN_VALUE + 1;

    private final Context context;
    private final CopyOnWriteArrayList<EventListener> listeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<VideoListener> videoListeners = new CopyOnWriteArrayList<>();
    private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            setDisplay(holder);
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            setDisplay(null);
        }
    };

    private MediaPlayer mediaPlayer;
    private boolean prepared;
    private int playbackState = STATE_IDLE;
    private boolean playWhenReady;
    private long pendingSeekMs = -1;
    private float volume = 1f;
    private SurfaceHolder surfaceHolder;
    private boolean released;

    /** The context opens content:// and android.resource:// media; it may be null. */
    SimpleExoPlayer(Context context) {
        this.context = context == null ? null : context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
    }

    /** Opens the source's media and prepares it; playback starts once ready if playWhenReady. */
    public void prepare(MediaSource mediaSource) {
        if (released) {
            throw new IllegalStateException("Player is released");
        }
        releaseMediaPlayer();
        MediaPlayer player = new MediaPlayer();
        mediaPlayer = player;
        player.setOnPreparedListener(this::onPrepared);
        player.setOnCompletionListener(this::onCompletion);
        player.setOnErrorListener(this::onError);
        player.setOnVideoSizeChangedListener(this::onVideoSizeChanged);
        player.setVolume(volume, volume);
        if (surfaceHolder != null && isValid(surfaceHolder)) {
            setDisplay(surfaceHolder);
        }
        try {
            // Only the source's Uri is used here, and MediaPlayer does the loading; ExoPlayer's
            // own MediaSource interface has no getUri method and loads the media itself.
            openDataSource(player, mediaSource.getUri());
            setState(STATE_BUFFERING);
            player.prepareAsync();
        } catch (IOException e) {
            fail(ExoPlaybackException.createForSource(e));
        } catch (RuntimeException e) {
            fail(ExoPlaybackException.createForUnexpected(e));
        }
    }

    private void openDataSource(MediaPlayer player, Uri uri) throws IOException {
        String scheme = uri.getScheme();
        if (scheme == null || "file".equalsIgnoreCase(scheme)) {
            player.setDataSource(uri.getPath());
        } else if (context != null) {
            player.setDataSource(context, uri);
        } else {
            player.setDataSource(uri.toString());
        }
    }

    private void onPrepared(MediaPlayer player) {
        if (player != mediaPlayer) {
            return;
        }
        prepared = true;
        if (pendingSeekMs >= 0) {
            player.seekTo((int) pendingSeekMs);
            pendingSeekMs = -1;
        }
        if (playWhenReady) {
            player.start();
        }
        setState(STATE_READY);
    }

    private void onCompletion(MediaPlayer player) {
        if (player == mediaPlayer && prepared) {
            setState(STATE_ENDED);
        }
    }

    private boolean onError(MediaPlayer player, int what, int extra) {
        if (player == mediaPlayer) {
            fail(ExoPlaybackException.createForRenderer(
                    new IOException("MediaPlayer error " + what + " (" + extra + ")"), 0));
        }
        // Handled here, so MediaPlayer does not also report a completion.
        return true;
    }

    private void onVideoSizeChanged(MediaPlayer player, int width, int height) {
        if (player != mediaPlayer || width == 0 || height == 0) {
            return;
        }
        for (VideoListener listener : videoListeners) {
            // This stub always reports a rotation of 0 and a pixel aspect ratio of 1, because
            // MediaPlayer only gives width and height; ExoPlayer passes the rotation and pixel
            // ratio read from the video format.
            listener.onVideoSizeChanged(width, height, 0, 1f);
        }
    }

    private void fail(ExoPlaybackException error) {
        releaseMediaPlayer();
        for (EventListener listener : listeners) {
            listener.onPlayerError(error);
        }
        setState(STATE_IDLE);
    }

    private void setState(int state) {
        if (playbackState == state) {
            return;
        }
        playbackState = state;
        notifyState();
    }

    private void notifyState() {
        for (EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, playbackState);
        }
    }

    @Override
    public void addListener(EventListener listener) {
        listeners.addIfAbsent(listener);
    }

    @Override
    public void removeListener(EventListener listener) {
        listeners.remove(listener);
    }

    public void addVideoListener(VideoListener listener) {
        videoListeners.addIfAbsent(listener);
    }

    public void removeVideoListener(VideoListener listener) {
        videoListeners.remove(listener);
    }

    @Override
    public int getPlaybackState() {
        return playbackState;
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) {
            return;
        }
        this.playWhenReady = playWhenReady;
        if (prepared && playbackState == STATE_READY) {
            if (playWhenReady) {
                mediaPlayer.start();
            } else if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
        }
        notifyState();
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    /** Seeking out of STATE_ENDED makes the player ready again (and playing if playWhenReady). */
    @Override
    public void seekTo(long positionMs) {
        long position = Math.max(0, positionMs);
        if (!prepared) {
            pendingSeekMs = position;
            return;
        }
        mediaPlayer.seekTo((int) position);
        if (playbackState == STATE_ENDED) {
            if (playWhenReady) {
                mediaPlayer.start();
            }
            setState(STATE_READY);
        }
    }

    /** Stops playback and frees the media; prepare() must be called again to play. */
    @Override
    public void stop() {
        releaseMediaPlayer();
        setState(STATE_IDLE);
    }

    @Override
    public void release() {
        releaseMediaPlayer();
        setVideoSurfaceHolder(null);
        listeners.clear();
        videoListeners.clear();
        playbackState = STATE_IDLE;
        released = true;
    }

    private void releaseMediaPlayer() {
        MediaPlayer player = mediaPlayer;
        mediaPlayer = null;
        prepared = false;
        pendingSeekMs = -1;
        if (player != null) {
            try {
                player.release();
            } catch (RuntimeException ignored) {
                // Already released by the platform.
            }
        }
    }

    @Override
    public long getDuration() {
        if (!prepared) {
            return TIME_UNSET;
        }
        int duration = mediaPlayer.getDuration();
        return duration < 0 ? TIME_UNSET : duration;
    }

    @Override
    public long getCurrentPosition() {
        if (!prepared) {
            return pendingSeekMs >= 0 ? pendingSeekMs : 0;
        }
        return mediaPlayer.getCurrentPosition();
    }

    /** Volume from 0 (silent) to 1 (full). */
    public void setVolume(float audioVolume) {
        volume = Math.max(0f, Math.min(1f, audioVolume));
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(volume, volume);
        }
    }

    public float getVolume() {
        return volume;
    }

    public void setVideoSurfaceView(SurfaceView surfaceView) {
        setVideoSurfaceHolder(surfaceView == null ? null : surfaceView.getHolder());
    }

    public void clearVideoSurfaceView(SurfaceView surfaceView) {
        if (surfaceView != null && surfaceView.getHolder() == surfaceHolder) {
            setVideoSurfaceHolder(null);
        }
    }

    public void setVideoSurfaceHolder(SurfaceHolder holder) {
        if (surfaceHolder == holder) {
            return;
        }
        if (surfaceHolder != null) {
            surfaceHolder.removeCallback(surfaceCallback);
        }
        surfaceHolder = holder;
        if (holder != null) {
            holder.addCallback(surfaceCallback);
            setDisplay(isValid(holder) ? holder : null);
        } else {
            setDisplay(null);
        }
    }

    private static boolean isValid(SurfaceHolder holder) {
        Surface surface = holder.getSurface();
        return surface != null && surface.isValid();
    }

    private void setDisplay(SurfaceHolder holder) {
        if (mediaPlayer == null) {
            return;
        }
        try {
            mediaPlayer.setDisplay(holder);
        } catch (RuntimeException ignored) {
            // The surface went away meanwhile; surfaceCreated sets it again.
        }
    }
}
