// Stand-in for com.google.android.exoplayer2.video.VideoListener from ExoPlayer 2.x (not served
// here): hears the size of the video being played (PlayerView uses it to keep the aspect ratio).
package com.google.android.exoplayer2.video;

public interface VideoListener {

    void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);
}
