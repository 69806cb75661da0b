// Stand-in for FFmpeg-Android (com.github.hiteshsondhi88.libffmpeg): LoadBinaryResponseHandler, the
// do-nothing base class of the load callback; callers override what they need.
package com.github.hiteshsondhi88.libffmpeg;

public class LoadBinaryResponseHandler implements FFmpegLoadBinaryResponseHandler {
    @Override
    public void onFailure() {
    }

    @Override
    public void onSuccess() {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onFinish() {
    }
}
