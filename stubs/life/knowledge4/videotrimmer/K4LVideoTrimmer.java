// Stand-in for life.knowledge4.videotrimmer.K4LVideoTrimmer from k4l-video-trimmer (not served
// here): a view that plays a video and lets the user choose the part to keep (start and end bars,
// at most setMaxDuration seconds apart), with Cancel and Save. Save reports onTrimStarted to the
// OnTrimVideoListener; unlike the library, which then trims the file itself, this stand-in leaves
// the trimming to that listener, which reads the range from getStartPosition/getEndPosition
// (stand-in members) and reports through getResult/onError. Cancel reports cancelAction.
package life.knowledge4.videotrimmer;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import java.util.Locale;

import life.knowledge4.videotrimmer.interfaces.OnTrimVideoListener;

public class K4LVideoTrimmer extends FrameLayout {

    private static final long PLAYBACK_CHECK_MS = 100;

    private final VideoView videoView;
    private final TextView rangeText;
    private final SeekBar startBar;
    private final SeekBar endBar;
    private final Button saveButton;
    private final Button cancelButton;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable playbackCheck = this::checkPlaybackEnd;

    private OnTrimVideoListener listener;
    private Uri videoUri;
    private String destinationPath;
    private long maxDurationMs;
    private long durationMs;
    private long startMs;
    private long endMs;
    private boolean updatingBars;

    public K4LVideoTrimmer(Context context) {
        this(context, null);
    }

    public K4LVideoTrimmer(Context context, AttributeSet attrs) {
        super(context, attrs);
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        addView(column, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        FrameLayout videoFrame = new FrameLayout(context);
        videoView = new VideoView(context);
        videoFrame.addView(videoView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        column.addView(videoFrame, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        rangeText = new TextView(context);
        rangeText.setTextColor(0xFFFFFFFF);
        rangeText.setGravity(Gravity.CENTER);
        column.addView(rangeText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        // Two plain SeekBars stand for the start and the end of the range. The library instead
        // draws one range bar over a strip of thumbnails taken from the video's frames, and this
        // view shows no frames.
        startBar = new SeekBar(context);
        endBar = new SeekBar(context);
        column.addView(startBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        column.addView(endBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        cancelButton = new Button(context);
        cancelButton.setText(android.R.string.cancel);
        saveButton = new Button(context);
        saveButton.setText("Save");
        buttons.addView(cancelButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        buttons.addView(saveButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        column.addView(buttons, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        startBar.setOnSeekBarChangeListener(new BarListener(true));
        endBar.setOnSeekBarChangeListener(new BarListener(false));
        cancelButton.setOnClickListener(v -> onCancelClicked());
        saveButton.setOnClickListener(v -> onSaveClicked());
        videoView.setOnTouchListener((v, event) -> onVideoTouched(event));
        videoView.setOnPreparedListener(mp -> {
            if (durationMs <= 0 && mp.getDuration() > 0) {
                setDuration(mp.getDuration());
            }
            videoView.seekTo((int) startMs);
        });
        videoView.setOnCompletionListener(mp -> videoView.seekTo((int) startMs));
    }

    public void setOnTrimVideoListener(OnTrimVideoListener onTrimVideoListener) {
        listener = onTrimVideoListener;
    }

    /** The longest part that may be kept, in seconds. */
    public void setMaxDuration(int maxDurationSeconds) {
        maxDurationMs = maxDurationSeconds * 1000L;
        setDuration(durationMs);
    }

    public void setDestinationPath(String finalPath) {
        destinationPath = finalPath;
    }

    /** The folder the trimmed file goes to (stand-in member). */
    public String getDestinationPath() {
        return destinationPath;
    }

    public void setVideoURI(Uri uri) {
        videoUri = uri;
        videoView.setVideoURI(uri);
        long duration = 0;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
                retriever.setDataSource(uri.getPath());
            } else {
                retriever.setDataSource(getContext(), uri);
            }
            String value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (value != null) {
                duration = Long.parseLong(value);
            }
        } catch (RuntimeException e) {
            // Unknown until the video view has prepared the video.
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
                // Nothing to free.
            }
        }
        setDuration(duration);
    }

    /** Start of the part to keep, in ms (stand-in member). */
    public long getStartPosition() {
        return startMs;
    }

    /** End of the part to keep, in ms (stand-in member). */
    public long getEndPosition() {
        return endMs;
    }

    /** Stops playback; the view is not used after this. */
    public void destroy() {
        handler.removeCallbacks(playbackCheck);
        videoView.stopPlayback();
    }

    /**
     * A known duration gives bars over the whole video and a range from 0 to the maximum (or the
     * whole video if shorter). While it is unknown, the range is the first maximum seconds.
     */
    private void setDuration(long duration) {
        durationMs = Math.max(0, duration);
        long barMax = durationMs > 0 ? durationMs : maxDurationMs;
        startMs = 0;
        endMs = maxDurationMs > 0 ? Math.min(barMax, maxDurationMs) : barMax;
        updatingBars = true;
        startBar.setMax((int) barMax);
        endBar.setMax((int) barMax);
        startBar.setProgress((int) startMs);
        endBar.setProgress((int) endMs);
        updatingBars = false;
        updateRangeText();
    }

    private void onBarMoved(boolean isStart, int progress) {
        if (isStart) {
            startMs = progress;
            if (endMs < startMs) {
                endMs = startMs;
            }
            if (maxDurationMs > 0 && endMs - startMs > maxDurationMs) {
                endMs = startMs + maxDurationMs;
            }
        } else {
            endMs = progress;
            if (startMs > endMs) {
                startMs = endMs;
            }
            if (maxDurationMs > 0 && endMs - startMs > maxDurationMs) {
                startMs = endMs - maxDurationMs;
            }
        }
        updatingBars = true;
        startBar.setProgress((int) startMs);
        endBar.setProgress((int) endMs);
        updatingBars = false;
        videoView.seekTo((int) (isStart ? startMs : endMs));
        updateRangeText();
    }

    private void updateRangeText() {
        rangeText.setText(String.format(Locale.US, "%s - %s (%d s)", format(startMs), format(endMs),
                (endMs - startMs) / 1000));
        saveButton.setEnabled(endMs > startMs);
    }

    private static String format(long ms) {
        long seconds = ms / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    private boolean onVideoTouched(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            if (videoView.isPlaying()) {
                videoView.pause();
                handler.removeCallbacks(playbackCheck);
            } else {
                if (videoView.getCurrentPosition() < startMs || videoView.getCurrentPosition() >= endMs) {
                    videoView.seekTo((int) startMs);
                }
                videoView.start();
                handler.postDelayed(playbackCheck, PLAYBACK_CHECK_MS);
            }
        }
        return true;
    }

    /** Playback stops at the end of the chosen part. */
    private void checkPlaybackEnd() {
        if (!videoView.isPlaying()) {
            return;
        }
        if (videoView.getCurrentPosition() >= endMs) {
            videoView.pause();
            videoView.seekTo((int) startMs);
        } else {
            handler.postDelayed(playbackCheck, PLAYBACK_CHECK_MS);
        }
    }

    private void onSaveClicked() {
        if (listener == null) {
            return;
        }
        // A range with no length, or no video, gives onError here, and choosing the whole video
        // still goes through onTrimStarted. The library instead hands the source uri straight to
        // getResult when the whole video is chosen.
        if (videoUri == null || endMs <= startMs) {
            listener.onError("Nothing to trim");
            return;
        }
        handler.removeCallbacks(playbackCheck);
        videoView.pause();
        listener.onTrimStarted();
    }

    private void onCancelClicked() {
        handler.removeCallbacks(playbackCheck);
        videoView.stopPlayback();
        if (listener != null) {
            listener.cancelAction();
        }
    }

    private final class BarListener implements SeekBar.OnSeekBarChangeListener {
        private final boolean isStart;

        BarListener(boolean isStart) {
            this.isStart = isStart;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (!updatingBars) {
                onBarMoved(isStart, progress);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }
}
