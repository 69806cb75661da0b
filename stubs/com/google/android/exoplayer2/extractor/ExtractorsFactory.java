// Stand-in for com.google.android.exoplayer2.extractor.ExtractorsFactory from ExoPlayer 2.x (not
// served here): chooses the container parsers for a progressive media source. The stand-in leaves
// parsing to the platform player, so it has no members.
package com.google.android.exoplayer2.extractor;

public interface ExtractorsFactory {
}
