// Stand-in for com.google.android.exoplayer2.upstream.DefaultDataSourceFactory from ExoPlayer 2.x
// (not served here): the context and user agent that media of a source is read with.
package com.google.android.exoplayer2.upstream;

import android.content.Context;

public final class DefaultDataSourceFactory implements DataSource.Factory {
    private final Context context;
    private final String userAgent;

    public DefaultDataSourceFactory(Context context, String userAgent) {
        this.context = context;
        this.userAgent = userAgent;
    }
}
