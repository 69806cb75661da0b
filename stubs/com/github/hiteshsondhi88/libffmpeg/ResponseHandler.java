// Stand-in for FFmpeg-Android (com.writingminds:FFmpegAndroid, package com.github.hiteshsondhi88.libffmpeg):
// ResponseHandler, the start/finish half shared by the load and execute callbacks.
package com.github.hiteshsondhi88.libffmpeg;

public interface ResponseHandler {
    void onStart();

    void onFinish();
}
