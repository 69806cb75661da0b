// Stand-in for com.google.android.exoplayer2.extractor.DefaultExtractorsFactory from ExoPlayer 2.x
// (not served here): all container formats; parsing is left to the platform player.
package com.google.android.exoplayer2.extractor;

public final class DefaultExtractorsFactory implements ExtractorsFactory {
}
