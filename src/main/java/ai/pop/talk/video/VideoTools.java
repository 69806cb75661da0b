/*
 * Wraps an FFmpeg library to trim and compress video files and deletes a folder's files. Each
 * FFmpeg operation stops any running process, loads the binary unless the shared static flag says
 * it is already loaded, then builds an argument list and runs it in the library's handler. Results
 * arrive only through the listeners, often after the public method has returned. The static
 * ffmpegLoaded flag is shared by trimming and compressing.
 */
package ai.pop.talk.video;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.appscope.prefs.AppContextHolder;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.FFmpegExecuteResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpegLoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import logging.core.Logger2;
import life.knowledge4.videotrimmer.interfaces.OnTrimVideoListener;

public class VideoTools {

    private static final String TAG = "b";
    /**
     * Set true only after a successful load; a failed load or an already-running command resets
     * it, so the next operation loads the binary again.
     */
    private static boolean ffmpegLoaded = false;
    
    public static void trimVideo(@NonNull Context context, @NonNull File input, @NonNull String baseDir,
            long fromSec, long toSec, @NonNull  OnTrimVideoListener handler) throws IOException {

        // The output name is "VIDEO_" plus the date and time to the second, then the input's
        // extension.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        // The text after the last dot becomes the extension, e.g. "clip.v2.mp4" gives "mp4".
        String videoFileName = "VIDEO_"+ timeStamp + "."+org.apache.commons.io.FilenameUtils.getExtension(input.getName());
        // baseDir is the output folder, with or without a trailing separator.
        String path = new File(baseDir, videoFileName).getPath();
        // The result of mkdirs is ignored, so a folder that cannot be made only shows up later as
        // an FFmpeg failure.
        File trimmedVideoFile = new File(path);
        //noinspection ResultOfMethodCallIgnored
        trimmedVideoFile.getParentFile().mkdirs();

        // Logs the generated output path for tracing.
        Logger2.logWithTag(TAG, "Generated file path %s ", path);

        // Returns right away; success or error reaches the handler later.
        runTrim(context, input, trimmedVideoFile, fromSec, toSec, handler);
    }

    @FunctionalInterface
    public interface OnFinishedListener {
        void onFinished(boolean isSuccess);
    }

    /**
     * Reports true at once when already loaded; otherwise the outcome reaches the listener from
     * the load handler, or from the catch if loading throws, including a missing native library.
     */
    private static void loadFfmpeg(@NonNull Context context, @NonNull OnFinishedListener listener) {
        if (ffmpegLoaded) {
            listener.onFinished(true);
            return;
        }
        try {
            FFmpeg.getInstance(context).loadBinary(new FFmpegLoadBinaryResponseHandler() {
                @Override
                public void onStart() {

                }

                @Override
                public void onSuccess() {
                    ffmpegLoaded = true;
                    listener.onFinished(ffmpegLoaded);
                }

                @Override
                public void onFailure() {
                    // onFailure
                    ffmpegLoaded = false;
                    listener.onFinished(ffmpegLoaded);
                }

                @Override
                public void onFinish() {
                    // onFinish
                }
            });
        } catch (Exception | UnsatisfiedLinkError e) {
            Logger2.logThrowable(e); // Log the error
            ffmpegLoaded = false;
            listener.onFinished(ffmpegLoaded);
        }

    }

    private static void runTrim(@NonNull Context context, @NonNull File input, @NonNull File output,
            long fromSec,
            long toSec,
            @NonNull OnTrimVideoListener handler) throws IOException {

        FFmpeg ffmpeg = FFmpeg.getInstance(context);
        // Stops an earlier command first, since execute throws
        // FFmpegCommandAlreadyRunningException while one runs.
        ffmpeg.killRunningProcesses();

        // The trim continues inside this callback, with the load result passed in as the last
        // argument.
        loadFfmpeg(context, loaded -> executeTrim(input, fromSec, toSec, output, ffmpeg, handler, loaded));
    }

    private static void executeTrim(@NonNull File input, long fromSec, long toSec, @NonNull File output,
            FFmpeg ffmpeg, OnTrimVideoListener handler, boolean loaded) {
        // Without a loaded binary the handler gets an error and no command runs.
        if (!loaded) {
            handler.onError("FFmpeg binary could not be loaded");
            return;
        }
        List<String> cmd = new ArrayList<>();
        cmd.add("-i");
        cmd.add(input.getAbsolutePath());

        // Both bounds are seconds; formatTime reads its argument as milliseconds.
        cmd.add("-ss");
        // Example: fromSec 3725 becomes 3725000 ms and formats as "01:02:05".
        String start = formatTime(fromSec * 1000L);
        cmd.add(start);

        cmd.add("-to");
        String end = formatTime(toSec * 1000L);
        cmd.add(end);

        cmd.add("-c:v");
        // Both streams are copied as they are, without re-encoding.
        cmd.add("copy");

        cmd.add("-c:a");
        cmd.add("copy");

        cmd.add(output.getAbsolutePath());

        // Builds the argument array handed to the library; the input and output paths are
        // absolute.
        String[] cmdArray = cmd.toArray(new String[cmd.size()]);

        try {
            ffmpeg.execute(cmdArray,  new FFmpegExecuteResponseHandler() {
                @Override
                public void onSuccess(String message) {
                    // The result URI is the parsed file path, not a content URI.
                    handler.getResult(Uri.parse(output.getAbsolutePath()));
                }

                @Override
                public void onFailure(String message) {
                    // The library's failure message is passed on as the error text.
                    handler.onError(message);
                }

                @Override
                public void onStart() {
                    // onStart
                }

                @Override
                public void onProgress(String message) {
                }

                @Override
                public void onFinish() {
                    // onFinish
                    ffmpeg.killRunningProcesses();
                }

            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            // Handle if FFmpeg is already running
            Logger2.logThrowable(e);
            // Clearing the flag makes the next trim or compression load the binary again.
            ffmpegLoaded = false;
            handler.onError(e.getMessage());
            // Stops the running command so a later call can start.
            ffmpeg.killRunningProcesses();
        }

    }

    /**
     * Stops any running command, loads the binary if needed and then scales the input into the
     * output file; the outcome reaches compressListener only.
     */
    public static void compressVideo(@NonNull Context context, @NonNull File input, @NonNull File output,
            CompressListener compressListener) throws IOException {

        FFmpeg ffmpeg = FFmpeg.getInstance(context);
        ffmpeg.killRunningProcesses();

        loadFfmpeg(context,
                hdLoaded -> executeCompress(input, output, ffmpeg, compressListener, hdLoaded));

    }

    private static void executeCompress(@NonNull File input, @NonNull File output,
            FFmpeg ffmpeg, CompressListener compressListener, boolean hdLoaded) {
        if (!hdLoaded) {
            // The listener hears false and no command runs.
            Logger2.log("FFMPEG: Binary could not be loaded");
            compressListener.onFinishCompress(false);
            return;
        }
        List<String> cmd = new ArrayList<>();
        // Lets FFmpeg overwrite an existing output file without asking.
        cmd.add("-y");
        cmd.add("-i");
        cmd.add(input.getAbsolutePath());

        cmd.add("-vf");
        // Width becomes 640 and -1 keeps the aspect ratio, e.g. 1920x1080 becomes 640x360.
        cmd.add("scale=640:-1");

        cmd.add(output.getAbsolutePath());
        cmd.add("-hide_banner");

        String[] cmdArray = cmd.toArray(new String[cmd.size()]);

        try {
            ffmpeg.execute(cmdArray,  new FFmpegExecuteResponseHandler() {
                @Override
                public void onSuccess(String message) {
                    compressListener.onFinishCompress(true);
                }

                @Override
                public void onFailure(String message) {
                    // Logs the failure message before reporting false.
                    Logger2.log("FFMPEG: Compression failed %s ", message);

                    compressListener.onFinishCompress(false);
                }

                @Override
                public void onStart() {
                    // onStart
                    Logger2.log("FFMPEG: Compression started");
                }

                @Override
                public void onProgress(String message) {
                     Logger2.log("FFMPEG: Compression In progress %s ", message);
                }

                @Override
                public void onFinish() {
                    // onFinish
                    Logger2.log("FFMPEG: Compression Finished");
                    // Stops the finished command's process so the next execute is not blocked.
                    ffmpeg.killRunningProcesses();
                }

            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            // Handle if FFmpeg is already running
            Logger2.log("FFMPEG: Exception %s ", e.getMessage());

            // An already-running command is reported as a failed compression.
            compressListener.onFinishCompress(false);
        }

    }

    /**
     * Example: 3725000 ms gives 3725 seconds, so second 5, minutesPart 62, minutes 2, hours 1,
     * formatted "01:02:05"; hours are not wrapped at 24, so 100 hours gives "100:00:00".
     */
    private static String formatTime(long durationInMillis) {
        int secondPart = (int)(durationInMillis / 1000);
        int second = secondPart % 60;
        int minutesPart = secondPart / 60;
        int minutes = minutesPart % 60;
        int hours = minutesPart / 60;

        return String.format("%02d", hours) + ":" + String.format("%02d", minutes) + ":" +String.format("%02d", second);
    }

    /**
     * Deletes only the direct children and then the folder, with no recursion into subfolders; a
     * null or missing folder is ignored.
     */
    public static void deleteDirectory(File directory) {
        if (directory == null) {
            return;
        }

        if (directory.exists()) {
            // listFiles returns null when the folder cannot be listed, and then no child is
            // deleted.
            File children[] = directory.listFiles();
            if (children != null) {
                for (File child : children) {
                    child.delete();
                }
            }
            directory.delete();

            // Tells the media scanner about the removed path so media listings can update.
            MediaScannerConnection.scanFile(AppContextHolder.getContext(), new String[]{directory.getAbsolutePath()}, null, null);
        }
    }

}
