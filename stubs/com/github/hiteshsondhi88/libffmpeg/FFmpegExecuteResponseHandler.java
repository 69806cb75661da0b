// Stand-in for FFmpeg-Android (com.github.hiteshsondhi88.libffmpeg): FFmpegExecuteResponseHandler, the
// callback of FFmpeg.execute. onProgress gets each line ffmpeg logs; onSuccess/onFailure get the whole log.
package com.github.hiteshsondhi88.libffmpeg;

public interface FFmpegExecuteResponseHandler extends ResponseHandler {
    void onSuccess(String message);

    void onProgress(String message);

    void onFailure(String message);
}
