// Stand-in for FFmpeg-Android (com.github.hiteshsondhi88.libffmpeg): ExecuteBinaryResponseHandler, the
// do-nothing base class of the execute callback; callers override what they need.
package com.github.hiteshsondhi88.libffmpeg;

public class ExecuteBinaryResponseHandler implements FFmpegExecuteResponseHandler {
    @Override
    public void onSuccess(String message) {
    }

    @Override
    public void onProgress(String message) {
    }

    @Override
    public void onFailure(String message) {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onFinish() {
    }
}
