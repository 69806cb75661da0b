// Stand-in for FFmpeg-Android (com.github.hiteshsondhi88.libffmpeg.exceptions): thrown by FFmpeg.execute
// while an earlier command of the same FFmpeg instance is still running.
package com.github.hiteshsondhi88.libffmpeg.exceptions;

public class FFmpegCommandAlreadyRunningException extends Exception {
    public FFmpegCommandAlreadyRunningException(String message) {
        super(message);
    }
}
