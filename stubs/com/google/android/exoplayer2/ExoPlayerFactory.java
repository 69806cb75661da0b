// Stand-in for com.google.android.exoplayer2.ExoPlayerFactory from ExoPlayer 2.x (not served here):
// builds a SimpleExoPlayer, which plays through the platform's android.media.MediaPlayer.
package com.google.android.exoplayer2;

import android.content.Context;

import com.google.android.exoplayer2.trackselection.TrackSelector;

public final class ExoPlayerFactory {

    private ExoPlayerFactory() {
    }

    public static SimpleExoPlayer newSimpleInstance(Context context, TrackSelector trackSelector) {
        return new SimpleExoPlayer(context);
    }

    public static SimpleExoPlayer newSimpleInstance(RenderersFactory renderersFactory, TrackSelector trackSelector) {
        Context context = renderersFactory instanceof DefaultRenderersFactory
                ? ((DefaultRenderersFactory) renderersFactory).context() : null;
        return new SimpleExoPlayer(context);
    }
}
