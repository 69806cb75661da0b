/*
 * Full-screen ExoPlayer activity for one video. The fullscreen button locks the orientation to
 * landscape or portrait, and the mute button switches the volume between 0 and 1. Every player
 * call checks the player field for null, so without a "KEY_VIDEO_URL" extra the buttons and
 * lifecycle methods do nothing.
 */
package com.aldevan.internal.ui;

import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.aldevan.AppResources;

/**
 * Plays one video given by "KEY_VIDEO_URL". The player is built only in onCreate, paused in onPause,
 * played again in onResume and released in onDestroy.
 */
public class VideoPlayerActivity extends AppCompatActivity {

    private PlayerView playerView;
    private SimpleExoPlayer player;
    /**
     * Records which orientation the button last requested; it starts false, meaning portrait is
     * requested next time.
     */
    private boolean isFullscreen;
    private ImageView muteButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(AppResources.LayoutRes.video_player);
        playerView =  findViewById(AppResources.IdRes.exoplayer);
        playerView.bringToFront();
        muteButton = findViewById(AppResources.IdRes.peel_player_mute);
        Bundle extras = getIntent().getExtras();
        // Without extras no player is built and the view shows no media.
        if (extras != null) {
            String url = extras.getString("KEY_VIDEO_URL");
            // Init Exoplayer
            preparePlayer(url);
        }
        ImageView fullscreenButton = findViewById(AppResources.IdRes.peel_player_fullscreen);
        fullscreenButton.setOnClickListener(v -> toggleFullscreen(fullscreenButton, v));
        muteButton.setOnClickListener(v -> toggleMute(v));
    }

    /**
     * Each press alternates between a landscape lock and a portrait lock; leaving fullscreen keeps
     * portrait locked rather than going back to the sensor.
     */
    private void toggleFullscreen(ImageView fullscreenButton, View v) {
        if (!isFullscreen) {
            fullscreenButton.setImageResource(AppResources.DrawableRes.inline_exit_fullscreen);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            isFullscreen = true;
        }
        else {
            fullscreenButton.setImageResource(AppResources.DrawableRes.inline_fullscreen);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            isFullscreen = false;
        }
    }

    /**
     * The state is read before the change to pick the new volume, and read again after it to pick
     * the icon. With no player, isMuted stays true, so the volume is not set and the mute icon is
     * shown.
     */
    private void toggleMute(View v) {
        if (isMuted()) {
            setVolume(1);
        }else{
            setVolume(0);
        }
        muteButton.setImageResource((isMuted() ? AppResources.DrawableRes.inline_mute : AppResources.DrawableRes.inline_volume));
    }

    public void setVolume(float volume) {
        if (player != null) {
            player.setVolume(volume);
        }
    }

    public boolean isMuted() {
        // A missing player counts as muted; otherwise only a volume of exactly 0 does.
        return player == null || player.getVolume() == 0;
    }

    /**
     * Builds an adaptive track selector with a bandwidth meter, binds a new player to the view,
     * and prepares an extractor source from the parsed Uri string. Setting play-when-ready starts
     * playback as soon as enough is buffered.
     */
    private void preparePlayer( String s) {
        BandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        TrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory(bandwidthMeter);
        TrackSelector trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);
        player = ExoPlayerFactory.newSimpleInstance(this, trackSelector);
        playerView.setPlayer(player);
        // Prepare the player with the source.
        DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(this,
                Util.getUserAgent(this, "CloudinaryExoplayer"));
        ExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
        Uri uri = Uri.parse(s);
        // The null handler and listener mean no load events are reported from this source.
        MediaSource mediaSource = new ExtractorMediaSource(uri, dataSourceFactory, extractorsFactory, null, null);
        player.prepare(mediaSource);
        player.setPlayWhenReady(true);
    }
    @Override
    public void onPause() {
        super.onPause();
        if (player != null) {
            // Paused, not released, so that coming back plays on from the same place.
            player.setPlayWhenReady(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (player != null) {
            // On the first resume after onCreate, play-when-ready is already true, so this only
            // matters after a pause.
            player.setPlayWhenReady(true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (player != null) {
            player.release();
            // Cleared after release, so the null checks in the other methods treat the player as
            // gone.
            player = null;
        }
    }
}
