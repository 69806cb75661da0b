/*
 * Checks the video screen's behaviour across pause and resume, using ExoPlayer over Robolectric's
 * media player shadow. A 30-second clip is registered for a path, and the activity is opened on it
 * through KEY_VIDEO_URL. Time passes only as play() advances the main looper. So position checks
 * measure simulated time: 2 s of play, 5 s held while paused, then 1 s more after resume, for 3000
 * ms. The mute button must set the volume to 0 and back to 1 and change its icon; full teardown
 * must leave the player idle.
 */
package com.aldevan.internal.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;

import com.aldevan.AppResources;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The player screen's life: leaving it pauses the video, coming back plays on; mute. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {

    @Test
    public void leavingPausesTheVideoAndComingBackPlaysOnWhereItStopped() {
        String path = new File(Environment.getExternalStorageDirectory(), "Pop/Pop Videos/clip.mp4").getAbsolutePath();
        // MediaInfo gives a 30,000 ms duration and no preparation delay, so the clip is ready as
        // soon as it is prepared.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(30_000, 0));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPlayerActivity.class)
                .putExtra("KEY_VIDEO_URL", path);
        ActivityController<VideoPlayerActivity> screen = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup();
        // The player is reached through the view, so these checks see the same instance the screen
        // drives.
        SimpleExoPlayer player = (SimpleExoPlayer) ((PlayerView) screen.get().findViewById(AppResources.IdRes.exoplayer)).getPlayer();
        play(Duration.ofSeconds(2));
        assertEquals(Player.STATE_READY, player.getPlaybackState());
        // Two seconds of looper time give a position of about 2000 ms, within 100 ms.
        assertEquals(2000, player.getCurrentPosition(), 100);

        screen.pause();
        play(Duration.ofSeconds(5));
        assertFalse(player.getPlayWhenReady());
        // The 5 s that pass while paused must not move the position.
        assertEquals(2000, player.getCurrentPosition(), 100);

        screen.resume();
        play(Duration.ofSeconds(1));
        assertTrue(player.getPlayWhenReady());
        assertEquals(Player.STATE_READY, player.getPlaybackState());
        // One more second after resume gives 2000 + 1000 = 3000 ms.
        assertEquals(3000, player.getCurrentPosition(), 100);

        ImageView mute = screen.get().findViewById(AppResources.IdRes.peel_player_mute);
        mute.performClick();
        assertEquals(0f, player.getVolume(), 0f);
        // The icon is identified by the resource id of its drawable.
        assertEquals(AppResources.DrawableRes.inline_mute, shadowOf(mute.getDrawable()).getCreatedFromResId());
        mute.performClick();
        assertEquals(1f, player.getVolume(), 0f);

        screen.pause().stop().destroy();
        // Pause, stop and destroy in order must leave the player idle.
        assertEquals(Player.STATE_IDLE, player.getPlaybackState());
    }

    private static void play(Duration time) {
        // Advances the main looper's simulated clock by time, running everything due within it.
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }
}
