/*
 * Shadows MediaMetadataRetriever with values from running ffprobe on the host. Both setDataSource
 * forms end in one probe call, whose key/value map replaces the stored one. extractMetadata maps
 * Android's metadata keys onto that map, and release empties it. Before any setDataSource, or
 * after release, every key reads null.
 */
package ai.pop.talk;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * MediaMetadataRetriever reading real media files under Robolectric: duration, video size and
 * rotation come from the host's ffprobe (Debian's ffmpeg package), as the device's media framework
 * reports them. Only file paths and file Uris are read. Add with
 * {@code @Config(shadows = HostMediaMetadataRetriever.class)}.
 */
@Implements(MediaMetadataRetriever.class)
public class HostMediaMetadataRetriever {

    /**
     * Keys are ffprobe's entry names, such as duration, width, height and TAG:rotate. The map is
     * replaced whole by each setDataSource, never merged.
     */
    private Map<String, String> values = new HashMap<>();

    @Implementation
    protected void setDataSource(String path) {
        values = probe(path);
    }

    @Implementation
    protected void setDataSource(Context context, Uri uri) {
        // A Uri without a scheme is taken as a bare path. Any scheme other than file is refused
        // before ffprobe runs.
        if (uri.getScheme() != null && !"file".equals(uri.getScheme())) {
            throw new IllegalArgumentException("Only files are read: " + uri);
        }
        setDataSource(uri.getPath());
    }

    @Implementation
    protected String extractMetadata(int keyCode) {
        switch (keyCode) {
            case MediaMetadataRetriever.METADATA_KEY_DURATION:
                String seconds = values.get("duration");
                // ffprobe gives seconds as a decimal, while Android reports milliseconds. For
                // example, 3.4567 becomes 3456.7, which rounds to 3457.
                return seconds == null ? null : String.valueOf(Math.round(Double.parseDouble(seconds) * 1000));
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH:
                return values.get("width");
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT:
                return values.get("height");
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION:
                // Rotation and has-video answer only when a video stream supplied a width. A video
                // with no rotate tag reads 0, and a file without video reads null.
                return values.containsKey("width") ? values.getOrDefault("TAG:rotate", "0") : null;
            case MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO:
                return values.containsKey("width") ? "yes" : null;
            default:
                return null;
        }
    }

    @Implementation
    protected void release() {
        values = new HashMap<>();
    }

    /** "key=value" lines of ffprobe for the file; the file must be media ffprobe can read. */
    private static Map<String, String> probe(String path) {
        Map<String, String> found = new HashMap<>();
        try {
            // Only the first video stream (v:0) is read, printed as flat key=value lines. Stderr
            // is merged into stdout so the single reader drains both streams.
            Process process = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "v:0",
                    "-show_entries", "format=duration:stream=width,height:stream_tags=rotate",
                    "-of", "default=noprint_wrappers=1", path).redirectErrorStream(true).start();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    int equals = line.indexOf('=');
                    // A line with no '=', or one that starts with it, is skipped, as is any N/A
                    // value. A missing value therefore stays absent instead of reaching
                    // parseDouble.
                    if (equals > 0 && !line.endsWith("=N/A")) {
                        found.put(line.substring(0, equals), line.substring(equals + 1));
                    }
                }
            }
            // Output is read to the end before waiting. A run longer than 20 s or a nonzero exit
            // is reported as an unreadable file, and the short-circuit keeps exitValue from being
            // called on a process that is still running.
            if (!process.waitFor(20, TimeUnit.SECONDS) || process.exitValue() != 0) {
                throw new IllegalArgumentException("ffprobe cannot read " + path);
            }
        } catch (IOException e) {
            throw new IllegalStateException("ffprobe (Debian's ffmpeg package) is needed", e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before failing, so the calling thread still sees it.
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
        return found;
    }
}
