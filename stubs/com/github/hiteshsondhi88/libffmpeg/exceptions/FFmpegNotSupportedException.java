// Stand-in for FFmpeg-Android (com.github.hiteshsondhi88.libffmpeg.exceptions): thrown by
// FFmpeg.loadBinary when no ffmpeg can run on this machine.
package com.github.hiteshsondhi88.libffmpeg.exceptions;

public class FFmpegNotSupportedException extends Exception {
    public FFmpegNotSupportedException(String message) {
        super(message);
    }
}
