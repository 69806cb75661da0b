// Stand-in for com.google.android.exoplayer2.upstream.DataSource from ExoPlayer 2.x, which no
// registry here serves. Only the nested Factory type is used (as a constructor argument of
// ExtractorMediaSource); in this build the player opens a source's Uri itself.
package com.google.android.exoplayer2.upstream;

public interface DataSource {

    interface Factory {
    }
}
