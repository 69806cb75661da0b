// Stand-in for life.knowledge4.videotrimmer.interfaces.OnTrimVideoListener from k4l-video-trimmer
// (not served here; the app's obfuscated copy named it life.knowledge4.videotrimmer.a.d): hears a
// trim start, its result, its failure, and a cancel.
package life.knowledge4.videotrimmer.interfaces;

import android.net.Uri;

public interface OnTrimVideoListener {

    /** The user confirmed the chosen range. */
    void onTrimStarted();

    /** The trimmed file. */
    void getResult(Uri uri);

    /** The user cancelled. */
    void cancelAction();

    void onError(String message);
}
