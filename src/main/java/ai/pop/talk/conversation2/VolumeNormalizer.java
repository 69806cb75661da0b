/*
 * Raises the loudness of an audio file in place with FFmpeg. It measures the peak with
 * volumedetect and, if the peak is below -2.7 dB, applies gain so the peak lands at -2.7 dB. The
 * result is written to a temp file and then copied over the original. Each job runs on a shared
 * single-thread executor and waits on a latch while its asynchronous chain runs: temp file, load
 * binary, measure, apply gain, copy. So only one job's commands run at a time. Any failed step, or
 * a peak already at or above -2.7 dB, reports false.
 */
package ai.pop.talk.conversation2;

import android.content.Context;

import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.FFmpegExecuteResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VolumeNormalizer
{
    /**
     * Set process-wide once the FFmpeg binary has loaded, so later jobs skip loadBinary.
     */
    private static boolean ffmpegReady;
    private final Context context;
    private final String inputPath;
    /**
     * One thread runs jobs in order and also delivers every caller callback.
     */
    private static Executor executor = Executors.newSingleThreadExecutor();

    /**
     * Receives null when the measurement failed or its output could not be parsed.
     */
    private interface OnMaxVolumeListener
    {
        void onMaxVolumeReady(Double maxVolume);
    }

    @FunctionalInterface
    public interface OnNormalizeFinishedListener
    {
        void onFinished(boolean success);
    }

    private VolumeNormalizer(Context context, String filePath)
    {
        this.context = context;
        this.inputPath = filePath;
    }

    /**
     * Returns at once. The listener is called later on the executor thread, not on the caller's
     * thread.
     */
    public static void normalize(Context context, String filePath, OnNormalizeFinishedListener listener)
    {
        executor.execute(()-> normalizeInBackground(context, filePath, listener));
    }

    private static void normalizeInBackground(Context context, String filePath, OnNormalizeFinishedListener listener)
    {
        ExecutorCallback cb = new ExecutorCallback(listener);
        // The worker waits for this job's result, so the next job's FFmpeg commands start only after this one's end.
        CountDownLatch done = new CountDownLatch(1);
        // The latch is released first. The forwarded result is then posted back to the executor,
        // so the caller's listener runs only after this worker task returns.
        createTempAndNormalize(context, filePath, success -> { done.countDown(); cb.onFinished(success); });
        try
        {
            done.await();
        }
        catch (InterruptedException e)
        {
            // Restores the interrupt flag. The FFmpeg chain may still finish later and post its
            // result.
            Thread.currentThread().interrupt();
        }
    }

    private static void createTempAndNormalize(Context context, String filePath, OnNormalizeFinishedListener listener)
    {
        int len = filePath.length();
        // Takes the last four characters as the temp-file suffix. For example, "/x/rec.m4a" gives
        // ".m4a", which lets FFmpeg pick the output format. It assumes the path is at least four
        // characters long.
        String extension = filePath.substring(len - 4, len);

        try
        {
            File tempFile = File.createTempFile("audio", extension);
            // This is a backstop only. copyResult deletes the file explicitly.
            tempFile.deleteOnExit();

            String inputPath = filePath;
            String outputPath = tempFile.getAbsolutePath();

            normalizeFile(context, inputPath, outputPath, success -> copyResult(filePath, tempFile, listener, success));
        }
        catch (IOException e)
        {
            listener.onFinished(false);
        }
    }

    private static void copyResult(String filePath, File tempFile, OnNormalizeFinishedListener listener, boolean success)
    {
        // The copy happens only after a successful gain pass, so the original file is untouched on
        // failure.
        if (success)
        {
            File finalFile = new File(filePath);
            try
            {
                FileUtils.copyFile(tempFile, finalFile);
            }
            catch (IOException e)
            {
                success = false;
            }
        }

        // The temp file is removed in both cases before the result is reported.
        tempFile.delete();
        listener.onFinished(success);
    }

    private static void normalizeFile(Context context, String inputPath, String outputPath, OnNormalizeFinishedListener listener)
    {
        // The instance carries only the context and input path used by the two FFmpeg commands.
        VolumeNormalizer n = new VolumeNormalizer(context, inputPath);

        VolumeNormalizer.initFfmpeg(context, success -> measureVolume(n, outputPath, listener, success));
    }

    private static void measureVolume(VolumeNormalizer n, String outputPath, OnNormalizeFinishedListener listener, boolean success)
    {
        if (success)
        {
            n.detectMaxVolume(maxVolume -> applyGain(n, outputPath, listener, maxVolume));
        }
        else
        {
            listener.onFinished(false);
        }
    }

    private static void applyGain(VolumeNormalizer n,
                                  String outputPath,
                                  OnNormalizeFinishedListener listener,
                                  Double maxVolume)
    {
        if (maxVolume != null)
        {
            if (maxVolume < -2.7) // only boost recordings whose peak is below -2.7 dB
            {
                // Gain is -2.7 minus the peak. A peak of -8.2 dB gives +5.5 dB, which moves the
                // new peak to -2.7 dB.
                n.adjustVolume(-2.7 - maxVolume, outputPath, listener);
            }
            else
            {
                listener.onFinished(false);
            }
        }
        else
        {
            listener.onFinished(false);
        }
    }

    private static void initFfmpeg(Context context, OnNormalizeFinishedListener listener)
    {
        // Once loaded, the binary is reused and success is reported synchronously.
        if (ffmpegReady)
        {
            listener.onFinished(true);
            return;
        }

        FFmpeg ffmpeg = null;

        try
        {
            ffmpeg = FFmpeg.getInstance(context);
            // Load results arrive through onSuccess or onFailure. The catch covers exceptions and
            // link errors thrown synchronously while getting the instance or starting the load.
            ffmpeg.loadBinary(new com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler() // loading the native binary may throw, catch it
            {
                @Override
                public void onStart()
                {
                }

                @Override
                public void onSuccess()
                {
                    ffmpegReady = true;
                    listener.onFinished(true);
                }

                @Override
                public void onFailure()
                {
                    ffmpegReady = false;
                    listener.onFinished(false);
                }

                @Override
                public void onFinish()
                {
                }
            });
        }
        catch (Exception | UnsatisfiedLinkError f2r)
        {
            ffmpegReady = false;
            listener.onFinished(false);
        }
    }

    /**
     * The callbacks that aren't needed are made final no-ops, so subclasses supply only onSuccess
     * and onFailure.
     */
    private abstract static class FfmpegResponseAdapter implements FFmpegExecuteResponseHandler
    {
        @Override
        public final void onStart() {}

        @Override
        public final void onProgress(String s) {}

        @Override
        public final void onFinish() {}
    }

    /**
     * Returns the number after the first "max_volume: " that is followed by a space, or null if
     * there is none. For example, "max_volume: -12.3 dB" gives -12.3.
     */
    static Double parseMaxVolume(String response)
    {
        Pattern p = Pattern.compile("max_volume: (-?\\d*\\.?\\d+) ");
        Matcher m = p.matcher(response);

        Double maxVolume = null;
        if (m.find() && m.groupCount() > 0)
        {
            maxVolume = Double.parseDouble(m.group(1));
        }
        return maxVolume;
    }

    private void detectMaxVolume(OnMaxVolumeListener listener)
    {
        // Decodes the input through volumedetect and discards the output into the null muxer. The
        // peak figures appear in the log text that reaches onSuccess.
        String[] cmd = new String[] {"-y", "-i", inputPath, "-filter:a", "volumedetect", "-f", "null", "/dev/null"};

        try
        {
            // If another FFmpeg command is already running, the measurement counts as failed.
            FFmpeg.getInstance(context).execute(cmd, new FfmpegResponseAdapter()
            {
                @Override
                public void onSuccess(String s)
                {
                    Double maxVolume = parseMaxVolume(s);
                    listener.onMaxVolumeReady(maxVolume);
                }

                @Override
                public void onFailure(String s)
                {
                    listener.onMaxVolumeReady(null);
                }
            });
        }
        catch (FFmpegCommandAlreadyRunningException e)
        {
            listener.onMaxVolumeReady(null);
        }
    }

    private void adjustVolume(double increase, String outputPath, OnNormalizeFinishedListener listener)
    {
        // Locale.US forces a dot as the decimal separator. %f prints six decimals, so 5.5 becomes
        // "volume=5.500000dB".
        String filter = String.format(Locale.US, "volume=%fdB", increase);
        // The -y flag overwrites the empty temp file created earlier.
        String[] cmd = new String[] {"-y", "-i", inputPath, "-filter:a", filter , outputPath};

        try
        {
            FFmpeg.getInstance(context).execute(cmd, new FfmpegResponseAdapter()
            {
                @Override
                public void onSuccess(String s)
                {
                    listener.onFinished(true);
                }

                @Override
                public void onFailure(String s)
                {
                    listener.onFinished(false);
                }
            });
        }
        catch (FFmpegCommandAlreadyRunningException e)
        {
            listener.onFinished(false);
        }
    }

    /**
     * Reposts the result onto the shared executor, so the caller's listener runs on the worker
     * thread after the waiting job has released it.
     */
    private static class ExecutorCallback implements OnNormalizeFinishedListener
    {
        private final OnNormalizeFinishedListener delegate;

        public ExecutorCallback(OnNormalizeFinishedListener listener)
        {
            this.delegate = listener;
        }

        private void notifyFinished(boolean success)
        {
            delegate.onFinished(success);
        }

        @Override
        public void onFinished(boolean success)
        {
            executor.execute(()-> notifyFinished(success));
        }
    }
}
