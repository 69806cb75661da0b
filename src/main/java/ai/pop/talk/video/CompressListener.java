/*
 * Callback for compressVideo, given true only when the FFmpeg command succeeded.
 */
package ai.pop.talk.video;

public interface CompressListener {
    void onFinishCompress(boolean isSuccess);
}
