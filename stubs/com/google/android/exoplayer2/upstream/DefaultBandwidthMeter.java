// Stand-in for com.google.android.exoplayer2.upstream.DefaultBandwidthMeter from ExoPlayer 2.x (not
// served here): only constructed by the app, never read.
package com.google.android.exoplayer2.upstream;

public class DefaultBandwidthMeter implements BandwidthMeter {

    public DefaultBandwidthMeter() {
    }
}
