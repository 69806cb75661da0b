// Stand-in for FFmpeg-Android (com.writingminds:FFmpegAndroid 0.3.x, package
// com.github.hiteshsondhi88.libffmpeg): the FFmpeg class, only the members the app calls. The library
// copies an ffmpeg binary built for Android devices out of its assets and runs it; that binary can't run
// on this host, so this stand-in runs the machine's own `ffmpeg` executable (Debian's package, found on
// PATH) with the same arguments, one command at a time per instance, as the library does.
// Callbacks: onStart runs on the calling thread before the command starts (as the library's
// AsyncTask.onPreExecute does). Progress lines, the result and onFinish go to the calling thread's Looper
// when it has one (the library posts them to the main thread), otherwise they run on the worker thread
// that waits for ffmpeg.
package com.github.hiteshsondhi88.libffmpeg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FFmpeg {

    private static FFmpeg instance;

    /** The command now running, or null. */
    private Job running;

    private FFmpeg() {
    }

    public static synchronized FFmpeg getInstance(Context context) {
        if (instance == null) {
            instance = new FFmpeg();
        }
        return instance;
    }

    /**
     * The library installs its binary here; the stand-in only checks that an ffmpeg executable exists.
     * onSuccess when one is found, onFailure when not; onStart first and onFinish last in both cases.
     */
    public void loadBinary(FFmpegLoadBinaryResponseHandler handler) throws FFmpegNotSupportedException {
        final Dispatcher dispatcher = new Dispatcher();
        if (handler == null) {
            return;
        }
        handler.onStart();
        final boolean found = findBinary() != null;
        dispatcher.post(() -> {
            if (found) {
                handler.onSuccess();
            } else {
                handler.onFailure();
            }
            handler.onFinish();
        });
    }

    /**
     * Runs "ffmpeg cmd..." on a worker thread. Every line ffmpeg logs goes to onProgress; at the end
     * the whole log goes to onSuccess (exit status 0) or onFailure, followed by onFinish.
     */
    public void execute(String[] cmd, FFmpegExecuteResponseHandler handler)
            throws FFmpegCommandAlreadyRunningException {
        if (cmd == null || cmd.length == 0) {
            throw new IllegalArgumentException("shell command cannot be empty");
        }
        final Job job;
        synchronized (this) {
            if (running != null) {
                throw new FFmpegCommandAlreadyRunningException(
                        "FFmpeg command is already running, you are only allowed to run single command at a time");
            }
            job = new Job(cmd, handler, new Dispatcher());
            running = job;
        }
        if (handler != null) {
            handler.onStart();
        }
        Thread worker = new Thread(job, "ffmpeg");
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Stops the running command, if any; its result callbacks are then not delivered. True when a
     * command was stopped.
     */
    public boolean killRunningProcesses() {
        Job job;
        synchronized (this) {
            job = running;
            running = null;
        }
        if (job == null) {
            return false;
        }
        job.kill();
        return true;
    }

    private synchronized void finished(Job job) {
        if (running == job) {
            running = null;
        }
    }

    /** The ffmpeg executable on PATH, or null. */
    static String findBinary() {
        List<String> dirs = new ArrayList<>();
        String path = System.getenv("PATH");
        if (path != null) {
            dirs.addAll(Arrays.asList(path.split(File.pathSeparator)));
        }
        dirs.add("/usr/bin");
        dirs.add("/usr/local/bin");
        for (String dir : dirs) {
            if (dir.isEmpty()) {
                continue;
            }
            File candidate = new File(dir, "ffmpeg");
            if (candidate.isFile() && candidate.canExecute()) {
                return candidate.getAbsolutePath();
            }
        }
        return null;
    }

    /** Hands callbacks to the Looper of the thread that made it, or runs them in place without one. */
    private static final class Dispatcher {
        private final Handler handler;

        Dispatcher() {
            Looper looper = Looper.myLooper();
            handler = looper == null ? null : new Handler(looper);
        }

        void post(Runnable r) {
            if (handler == null) {
                r.run();
            } else {
                handler.post(r);
            }
        }
    }

    private final class Job implements Runnable {
        private final String[] cmd;
        private final FFmpegExecuteResponseHandler handler;
        private final Dispatcher dispatcher;
        private volatile Process process;
        private volatile boolean killed;

        Job(String[] cmd, FFmpegExecuteResponseHandler handler, Dispatcher dispatcher) {
            this.cmd = cmd;
            this.handler = handler;
            this.dispatcher = dispatcher;
        }

        void kill() {
            killed = true;
            Process p = process;
            if (p != null) {
                p.destroy();
            }
        }

        @Override
        public void run() {
            StringBuilder output = new StringBuilder();
            boolean success = false;
            try {
                String binary = findBinary();
                if (binary == null) {
                    output.append("ffmpeg executable not found on PATH\n");
                } else {
                    List<String> command = new ArrayList<>();
                    command.add(binary);
                    command.addAll(Arrays.asList(cmd));
                    ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
                    process = builder.start();
                    if (killed) {
                        process.destroy();
                    }
                    // ffmpeg reads keys from stdin while it runs; give it none.
                    process.getOutputStream().close();
                    try (BufferedReader reader = new BufferedReader(
                            new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                        String line;
                        while ((line = reader.readLine()) != null) {
                            output.append(line).append('\n');
                            if (handler != null && !killed) {
                                final String progress = line;
                                dispatcher.post(() -> handler.onProgress(progress));
                            }
                        }
                    }
                    success = process.waitFor() == 0;
                }
            } catch (IOException e) {
                output.append(e.getMessage());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                output.append(e.getMessage());
            } finally {
                Process p = process;
                if (p != null) {
                    p.destroy();
                }
                // Cleared before the result goes out, so a callback may start the next command.
                finished(this);
            }
            if (handler == null || killed) {
                return;
            }
            final boolean ok = success;
            final String log = output.toString();
            dispatcher.post(() -> {
                if (ok) {
                    handler.onSuccess(log);
                } else {
                    handler.onFailure(log);
                }
                handler.onFinish();
            });
        }
    }
}
