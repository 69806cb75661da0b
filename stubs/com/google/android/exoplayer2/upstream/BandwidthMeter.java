// Stand-in for com.google.android.exoplayer2.upstream.BandwidthMeter from ExoPlayer 2.x (not served
// here). Nothing in the app reads an estimate, so it has no members.
package com.google.android.exoplayer2.upstream;

public interface BandwidthMeter {
}
