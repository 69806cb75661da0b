// Stand-in for com.google.android.exoplayer2.trackselection.TrackSelector from ExoPlayer 2.x (not
// served here). Track choice is left to the platform MediaPlayer, so it has no members.
package com.google.android.exoplayer2.trackselection;

public abstract class TrackSelector {
}
