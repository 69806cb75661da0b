// Stand-in for com.google.android.exoplayer2.upstream.DefaultDataSourceFactory from ExoPlayer 2.x
// (not served here). It takes the context and user agent and keeps neither: SimpleExoPlayer reads the
// media itself.
package com.google.android.exoplayer2.upstream;

import android.content.Context;

public final class DefaultDataSourceFactory implements DataSource.Factory {
    public DefaultDataSourceFactory(Context context, String userAgent) {
    }
}
