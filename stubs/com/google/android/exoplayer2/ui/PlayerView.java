// Stand-in for com.google.android.exoplayer2.ui.PlayerView from ExoPlayer 2.x (not served here): a
// view that shows a SimpleExoPlayer's video on a SurfaceView, fitted to the video's aspect ratio.
// With the controller in use (the default), a tap pauses or resumes playback (and replays from the
// start once ended).
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.video.VideoListener;

/**
 * Shows a SimpleExoPlayer's video on a SurfaceView sized in onMeasure to the aspect ratio the
 * VideoListener reports; setPlayer moves the surface and the listener from the old player to the
 * new one.
 */
public class PlayerView extends FrameLayout {

    private final SurfaceView surfaceView;
    private final VideoListener videoListener = new VideoListener() {
        @Override
        public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
            float ratio = height == 0 ? 0 : (width * pixelWidthHeightRatio) / height;
            if (ratio != videoAspectRatio) {
                videoAspectRatio = ratio;
                requestLayout();
            }
        }
    };
    private Player player;
    private boolean useController = true;
    private float videoAspectRatio;

    public PlayerView(Context context) {
        this(context, null);
    }

    public PlayerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        surfaceView = new SurfaceView(context);
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        setClickable(true);
    }

    public void setPlayer(Player player) {
        if (this.player == player) {
            return;
        }
        if (this.player instanceof SimpleExoPlayer) {
            ((SimpleExoPlayer) this.player).clearVideoSurfaceView(surfaceView);
            ((SimpleExoPlayer) this.player).removeVideoListener(videoListener);
        }
        this.player = player;
        videoAspectRatio = 0;
        if (player instanceof SimpleExoPlayer) {
            ((SimpleExoPlayer) player).setVideoSurfaceView(surfaceView);
            ((SimpleExoPlayer) player).addVideoListener(videoListener);
        }
        requestLayout();
    }

    public Player getPlayer() {
        return player;
    }

    public void setUseController(boolean useController) {
        this.useController = useController;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!useController || player == null) {
            return super.onTouchEvent(event);
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            performClick();
        }
        return true;
    }

    /**
     * A tap here pauses, resumes or replays from the start, whereas ExoPlayer's PlayerView shows
     * or hides its playback controls on a tap.
     */
    @Override
    public boolean performClick() {
        boolean handled = super.performClick();
        if (useController && player != null) {
            if (player.getPlaybackState() == Player.STATE_ENDED) {
                player.seekTo(0);
                player.setPlayWhenReady(true);
            } else {
                player.setPlayWhenReady(!player.getPlayWhenReady());
            }
            return true;
        }
        return handled;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        int height = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
        if (videoAspectRatio <= 0 || width <= 0 || height <= 0) {
            return;
        }
        // Fit: the whole video is shown, centred, with bars on the sides that do not match.
        int fittedWidth = width;
        int fittedHeight = Math.round(width / videoAspectRatio);
        if (fittedHeight > height) {
            fittedHeight = height;
            fittedWidth = Math.round(height * videoAspectRatio);
        }
        surfaceView.measure(MeasureSpec.makeMeasureSpec(fittedWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(fittedHeight, MeasureSpec.EXACTLY));
    }
}
