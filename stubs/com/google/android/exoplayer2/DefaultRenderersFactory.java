// Stand-in for com.google.android.exoplayer2.DefaultRenderersFactory from ExoPlayer 2.x (not served
// here): keeps the context that ExoPlayerFactory hands to the player it builds.
package com.google.android.exoplayer2;

import android.content.Context;

public class DefaultRenderersFactory implements RenderersFactory {
    private final Context context;

    public DefaultRenderersFactory(Context context) {
        this.context = context;
    }

    /** Package-private: read by ExoPlayerFactory only. */
    Context context() {
        return context;
    }
}
