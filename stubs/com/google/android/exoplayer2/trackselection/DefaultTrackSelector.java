// Stand-in for com.google.android.exoplayer2.trackselection.DefaultTrackSelector from ExoPlayer 2.x
// (not served here). Track choice is left to the platform MediaPlayer; the selector only keeps the
// factory it was given.
package com.google.android.exoplayer2.trackselection;

public class DefaultTrackSelector extends TrackSelector {
    private final TrackSelection.Factory adaptiveTrackSelectionFactory;

    public DefaultTrackSelector() {
        this(null);
    }

    public DefaultTrackSelector(TrackSelection.Factory adaptiveTrackSelectionFactory) {
        this.adaptiveTrackSelectionFactory = adaptiveTrackSelectionFactory;
    }
}
