// Stand-in for FFmpeg-Android (com.github.hiteshsondhi88.libffmpeg): FFmpegLoadBinaryResponseHandler,
// the callback of FFmpeg.loadBinary.
package com.github.hiteshsondhi88.libffmpeg;

public interface FFmpegLoadBinaryResponseHandler extends ResponseHandler {
    void onFailure();

    void onSuccess();
}
