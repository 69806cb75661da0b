// Stand-in for com.google.android.exoplayer2.ExoPlaybackException from ExoPlayer 2.x (not served
// here): the error a player reports to Player.EventListener.onPlayerError.
package com.google.android.exoplayer2;

import java.io.IOException;

public final class ExoPlaybackException extends Exception {

    private ExoPlaybackException(Throwable cause) {
        super(cause);
    }

    /** The media could not be read (missing file, bad URL, unsupported format). */
    public static ExoPlaybackException createForSource(IOException cause) {
        return new ExoPlaybackException(cause);
    }

    /** The platform player failed while playing. */
    public static ExoPlaybackException createForRenderer(Exception cause, int rendererIndex) {
        return new ExoPlaybackException(cause);
    }

    /** Any other failure. */
    public static ExoPlaybackException createForUnexpected(RuntimeException cause) {
        return new ExoPlaybackException(cause);
    }
}
