// Stand-in for com.google.android.exoplayer2.trackselection.TrackSelection from ExoPlayer 2.x (not
// served here). The platform MediaPlayer that plays the media picks its own tracks, so a selection
// has no members here; only the nested Factory type is named by the app.
package com.google.android.exoplayer2.trackselection;

public interface TrackSelection {

    interface Factory {
    }
}
