/*
 * Builds a video trimming screen in code: a K4LVideoTrimmer view with a spinner over it.
 * onCreateView reads the arguments and sets the trimmer view to call back into this fragment. From
 * then on those callbacks drive the fragment: onTrimStarted starts the trim, and getResult,
 * onError and cancelAction receive the outcome. Those three post their work to the main thread.
 * The trimming flag ties onTrimStarted to getResult and onError, so one trim runs at a time. A
 * result that arrives before a listener is set is not passed on.
 */
package com.aldevan.video;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import ai.pop.talk.video.VideoTools;

import java.io.File;
import java.io.IOException;

import life.knowledge4.videotrimmer.K4LVideoTrimmer;
import life.knowledge4.videotrimmer.interfaces.OnTrimVideoListener;

/**
 * Lets the user keep at most "KEY_MAX_DURATION_IN_SEC" seconds of the video at the file path
 * "KEY_VIDEO_URI". Save trims it with ffmpeg (VideoTools.trimVideo) into the folder
 * "KEY_OUTPUT_DESTINATION_PATH" and reports the new file's Uri to the listener; Cancel reports a
 * cancel. A failed trim is shown to the user, who can try again or cancel.
 */
public class VideoTrimmerFragment extends Fragment implements OnTrimVideoListener {

    /**
     * Read as a plain file path, not parsed as a Uri; the fragment builds the Uri itself with
     * Uri.fromFile.
     */
    public static final String KEY_VIDEO_URI = "KEY_VIDEO_URI";
    public static final String KEY_MAX_DURATION_IN_SEC = "KEY_MAX_DURATION_IN_SEC";
    public static final String KEY_OUTPUT_DESTINATION_PATH = "KEY_OUTPUT_DESTINATION_PATH";

    private static final int DEFAULT_MAX_DURATION_IN_SEC = 30;

    /** Hears the trimmed file, or the cancel. */
    public interface TrimListener {
        void onTrimmed(Uri uri);

        void onCancelled();
    }

    /** A {@link TrimListener} whose cancel is called onTrimCancelled. */
    public interface OnTrimListener extends TrimListener {
        void onTrimCancelled();

        /**
         * The default forwards onCancelled to onTrimCancelled, so implementers write only the
         * latter.
         */
        @Override
        default void onCancelled() {
            onTrimCancelled();
        }
    }

    /**
     * Posting through this handler keeps view changes and listener calls on the main thread,
     * whichever thread the trimmer callback runs on.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private TrimListener listener;
    private K4LVideoTrimmer trimmerView;
    private ProgressBar progress;
    private File source;
    /**
     * Set when a trim starts and cleared by getResult or onError, so a repeated Save while a trim
     * runs is ignored; cancelAction leaves it unchanged.
     */
    private boolean trimming;

    public void setTrimListener(TrimListener trimListener) {
        listener = trimListener;
    }

    /**
     * Shares the single listener slot with setTrimListener; the last call wins.
     */
    public void setOnTrimListener(OnTrimListener onTrimListener) {
        setTrimListener(onTrimListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        // Without arguments every value falls back: no video path gives File(""), and the
        // 30-second default applies.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        source = new File(args.getString(KEY_VIDEO_URI, ""));
        String destination = args.getString(KEY_OUTPUT_DESTINATION_PATH);
        // With no destination the trim goes into the source video's parent folder, which is null
        // when the path has no parent.
        if (destination == null) {
            destination = source.getParent();
        }

        FrameLayout root = new FrameLayout(context);
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        root.setBackgroundColor(0xFF000000);
        // A clickable root takes touches itself, so they do not reach views beneath this screen.
        root.setClickable(true);

        trimmerView = new K4LVideoTrimmer(context);
        trimmerView.setMaxDuration(args.getInt(KEY_MAX_DURATION_IN_SEC, DEFAULT_MAX_DURATION_IN_SEC));
        trimmerView.setDestinationPath(destination);
        trimmerView.setOnTrimVideoListener(this);
        trimmerView.setVideoURI(Uri.fromFile(source));
        root.addView(trimmerView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        progress = new ProgressBar(context);
        progress.setIndeterminate(true);
        progress.setVisibility(View.GONE);
        root.addView(progress, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (trimmerView != null) {
            trimmerView.destroy();
        }
    }

    /** Save was tapped: trims the chosen whole seconds into the destination folder. */
    @Override
    public void onTrimStarted() {
        // getContext is null once the fragment is detached, so a Save after that does nothing.
        if (trimming || getContext() == null) {
            return;
        }
        trimming = true;
        progress.setVisibility(View.VISIBLE);
        // Integer division truncates the millisecond positions to whole seconds, e.g. 12,750 ms
        // becomes 12 and 41,999 ms becomes 41.
        long fromSec = trimmerView.getStartPosition() / 1000L;
        long toSec = trimmerView.getEndPosition() / 1000L;
        try {
            // The application context outlives this fragment; this fragment is passed as the
            // OnTrimVideoListener that the trim reports to.
            VideoTools.trimVideo(getContext().getApplicationContext(), source, trimmerView.getDestinationPath(),
                    fromSec, toSec, this);
        } catch (IOException | RuntimeException e) {
            // A failure thrown right away takes the same path as a reported one: the flag is
            // cleared, the spinner hidden and a toast shown.
            onError(e.getMessage());
        }
    }

    /** ffmpeg wrote the trimmed file (its Uri may be a bare path). */
    @Override
    public void getResult(Uri uri) {
        mainHandler.post(() -> {
            trimming = false;
            if (progress != null) {
                progress.setVisibility(View.GONE);
            }
            Context context = getContext();
            // Asks the media scanner to index the new file so media apps can list it; skipped once
            // the fragment is detached.
            if (context != null && uri.getPath() != null) {
                MediaScannerConnection.scanFile(context.getApplicationContext(), new String[]{uri.getPath()},
                        null, null);
            }
            if (listener != null) {
                listener.onTrimmed(uri);
            }
        });
    }

    @Override
    public void cancelAction() {
        mainHandler.post(() -> {
            if (listener != null) {
                listener.onCancelled();
            }
        });
    }

    @Override
    public void onError(String message) {
        mainHandler.post(() -> {
            // Clearing the flag lets the user press Save again; a null message shows the fixed
            // fallback text.
            trimming = false;
            if (progress != null) {
                progress.setVisibility(View.GONE);
            }
            Context context = getContext();
            if (context != null) {
                Toast.makeText(context, message == null ? "Could not trim the video" : message,
                        Toast.LENGTH_LONG).show();
            }
        });
    }
}
