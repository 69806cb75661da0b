package ai.pop.talk.ui;

import ai.pop.talk.R;
import ai.pop.talk.utils.RemoteConfigManager;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * The ring around the sender's picture while a message waits to be sent: an arc fills the circle
 * over the cancel window (remote config "cancel_send_message_time_in_millis", 3 s in its defaults), and
 * the message goes out when it is full unless the user tapped to cancel first.
 * <p>
 * The animator hands the listener the whole seconds left (3, 2, 1, then 0 at the end), which the
 * listener shows as "Sending in N seconds"; the listener's end callback sends the message and its
 * cancel callback drops it.
 */
public class CancelSendMessageProgressView extends View {

    private static final String CANCEL_TIME_KEY = "cancel_send_message_time_in_millis";
    private static final float STROKE_DP = 3f;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private float startAngle = 270f;
    /** Share of the ring drawn, 0..1. */
    private float progress;
    private ValueAnimator animator;

    public CancelSendMessageProgressView(Context context) {
        this(context, null);
    }

    public CancelSendMessageProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float stroke = STROKE_DP * getResources().getDisplayMetrics().density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(stroke);
        trackPaint.setColor(ContextCompat.getColor(context, R.color.light_gray_strip));
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(stroke);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(ContextCompat.getColor(context, R.color.colorPrimary));
    }

    /** Where the arc begins, in degrees clockwise from 3 o'clock (270 = 12 o'clock). */
    public void setStartAngle(float startAngle) {
        this.startAngle = startAngle;
        invalidate();
    }

    /**
     * Starts filling the ring from empty; a countdown already running is dropped without calling
     * its listener.
     */
    public <L extends Animator.AnimatorListener & ValueAnimator.AnimatorUpdateListener> void setProgressWithAnimation(
            L listener) {
        discardAnimator();
        long durationMs = cancelTimeMs();
        int seconds = (int) Math.max(1, (durationMs + 999) / 1000);
        progress = 0f;
        ValueAnimator countdown = ValueAnimator.ofInt(seconds, 0);
        // Whole seconds left, rounded up: 3 for the first second, 2 for the next, and so on.
        countdown.setEvaluator((fraction, from, to) ->
                (int) Math.ceil(((Integer) from) + fraction * (((Integer) to) - ((Integer) from))));
        countdown.setDuration(durationMs);
        countdown.setInterpolator(new LinearInterpolator());
        countdown.addUpdateListener(animation -> {
            progress = animation.getAnimatedFraction();
            invalidate();
        });
        if (listener != null) {
            countdown.addUpdateListener(listener);
            countdown.addListener(listener);
        }
        animator = countdown;
        countdown.start();
    }

    /** Aborts the countdown (the listener hears a cancel, so the message is not sent) and empties the ring. */
    public void stopAnimation() {
        cancelAnimation();
        progress = 0f;
        invalidate();
    }

    /** Aborts the countdown; the listener hears a cancel, so the message is not sent. */
    public void cancelAnimation() {
        ValueAnimator running = animator;
        animator = null;
        if (running != null) {
            running.cancel();
        }
    }

    private void discardAnimator() {
        ValueAnimator old = animator;
        animator = null;
        if (old != null) {
            old.removeAllListeners();
            old.removeAllUpdateListeners();
            old.cancel();
        }
    }

    private static long cancelTimeMs() {
        return RemoteConfigManager.getInstance().getLong(CANCEL_TIME_KEY);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float inset = trackPaint.getStrokeWidth() / 2f;
        bounds.set(getPaddingLeft() + inset, getPaddingTop() + inset,
                getWidth() - getPaddingRight() - inset, getHeight() - getPaddingBottom() - inset);
        if (bounds.width() <= 0 || bounds.height() <= 0) {
            return;
        }
        canvas.drawOval(bounds, trackPaint);
        if (progress > 0f) {
            canvas.drawArc(bounds, startAngle, 360f * progress, false, progressPaint);
        }
    }
}
