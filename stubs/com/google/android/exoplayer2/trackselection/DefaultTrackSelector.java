// Stand-in for com.google.android.exoplayer2.trackselection.DefaultTrackSelector from ExoPlayer 2.x
// (not served here). Track choice is left to the platform MediaPlayer; the factory given is not kept.
package com.google.android.exoplayer2.trackselection;

public class DefaultTrackSelector extends TrackSelector {
    public DefaultTrackSelector() {
        this(null);
    }

    public DefaultTrackSelector(TrackSelection.Factory adaptiveTrackSelectionFactory) {
    }
}
