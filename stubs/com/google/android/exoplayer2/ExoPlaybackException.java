// Stand-in for com.google.android.exoplayer2.ExoPlaybackException from ExoPlayer 2.x (not served
// here): the error a player reports to Player.EventListener.onPlayerError.
package com.google.android.exoplayer2;

import java.io.IOException;

public final class ExoPlaybackException extends Exception {

    /** The media could not be read (missing file, bad URL, unsupported format). */
    public static final int TYPE_SOURCE = 0;
    /** The platform player failed while playing. */
    public static final int TYPE_RENDERER = 1;
    /** Any other failure. */
    public static final int TYPE_UNEXPECTED = 2;

    public final int type;

    private ExoPlaybackException(int type, Throwable cause) {
        super(cause);
        this.type = type;
    }

    public static ExoPlaybackException createForSource(IOException cause) {
        return new ExoPlaybackException(TYPE_SOURCE, cause);
    }

    public static ExoPlaybackException createForRenderer(Exception cause, int rendererIndex) {
        return new ExoPlaybackException(TYPE_RENDERER, cause);
    }

    public static ExoPlaybackException createForUnexpected(RuntimeException cause) {
        return new ExoPlaybackException(TYPE_UNEXPECTED, cause);
    }
}
