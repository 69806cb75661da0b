// Stand-in for com.google.android.exoplayer2.RenderersFactory from ExoPlayer 2.x (not served here).
// In this build rendering is done by the platform's MediaPlayer, so the factory only carries the
// context the player opens its media with (see DefaultRenderersFactory).
package com.google.android.exoplayer2;

public interface RenderersFactory {
}
