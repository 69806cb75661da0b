// Stand-in for com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection from ExoPlayer
// 2.x (not served here). Only its Factory is built by the app; bitrate adaptation is left to the
// platform MediaPlayer.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.upstream.BandwidthMeter;

public class AdaptiveTrackSelection implements TrackSelection {

    private AdaptiveTrackSelection() {
    }

    public static final class Factory implements TrackSelection.Factory {
        public Factory(BandwidthMeter bandwidthMeter) {
        }
    }
}
