package ai.pop.talk.playback2;

import android.content.Context;
import android.net.Uri;

import com.appscope.prefs.AppContextHolder;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

/**
 * Builds the ExoPlayer media sources of audio items: one progressive source per file, raw resource
 * or URL.
 */
public final class MediaSources {
    private static final String USER_AGENT_NAME = "Pop";

    private MediaSources() {
    }

    public static MediaSource fromUri(Uri uri) {
        Context context = AppContextHolder.getContext();
        DefaultDataSourceFactory dataSourceFactory =
                new DefaultDataSourceFactory(context, Util.getUserAgent(context, USER_AGENT_NAME));
        return new ExtractorMediaSource(uri, dataSourceFactory, new DefaultExtractorsFactory(), null, null);
    }

    /**
     * A raw resource of the app, e.g. R.raw.end_chime.
     */
    public static MediaSource fromRawResource(int rawResourceId) {
        Context context = AppContextHolder.getContext();
        return fromUri(Uri.parse("android.resource://" + context.getPackageName() + "/" + rawResourceId));
    }
}
