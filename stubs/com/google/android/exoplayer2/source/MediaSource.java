// Stand-in for com.google.android.exoplayer2.source.MediaSource from ExoPlayer 2.x, which no
// registry here serves. In this build a media source only names the media (its Uri); an audio player
// of the app reads it with getUri() and plays it with the platform's MediaPlayer.
package com.google.android.exoplayer2.source;

import android.net.Uri;

public interface MediaSource {
    /** The media this source reads (stand-in member; ExoPlayer's sources load it themselves). */
    Uri getUri();
}
