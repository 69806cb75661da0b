package ai.pop.talk.waveform;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Arrays;

/**
 * Draws an audio message's loudness outline as a row of vertical bars centred on the middle line,
 * one bar per slice of the message, so the whole message fits the view's width. Bar heights come
 * from the SoundFile's frame gains, lightly smoothed and scaled between the quiet floor (the 5th
 * percentile) and the loudest frame. Nothing is drawn until a SoundFile is set.
 */
public class WaveformView extends View {

    private static final float BAR_WIDTH_DP = 2f;
    private static final float BAR_GAP_DP = 1f;
    /** Shortest bar, as a share of the height, so silence still shows as a thin line. */
    private static final float MIN_BAR_FRACTION = 0.06f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float[] levels;

    public WaveformView(Context context) {
        this(context, null);
    }

    public WaveformView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.GRAY);
    }

    public void setSoundFile(SoundFile soundFile) {
        levels = soundFile == null ? null : toLevels(soundFile.getFrameGains());
        invalidate();
    }

    public void setWaveColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    /** Frame gains to 0..1 loudness levels. */
    private static float[] toLevels(int[] gains) {
        int n = gains.length;
        float[] smoothed = new float[n];
        for (int i = 0; i < n; i++) {
            int from = Math.max(0, i - 1);
            int to = Math.min(n - 1, i + 1);
            float sum = 0;
            for (int j = from; j <= to; j++) {
                sum += gains[j];
            }
            smoothed[i] = sum / (to - from + 1);
        }
        float[] sorted = smoothed.clone();
        Arrays.sort(sorted);
        float floor = n == 0 ? 0 : sorted[(int) (0.05f * (n - 1))];
        float peak = n == 0 ? 0 : sorted[n - 1];
        float range = peak - floor;
        float[] levels = new float[n];
        for (int i = 0; i < n; i++) {
            levels[i] = range <= 0 ? 0 : Math.max(0f, Math.min(1f, (smoothed[i] - floor) / range));
        }
        return levels;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float[] shown = levels;
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (shown == null || shown.length == 0 || width <= 0 || height <= 0) {
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        float barWidth = BAR_WIDTH_DP * density;
        float step = barWidth + BAR_GAP_DP * density;
        int bars = Math.max(1, (int) ((width + BAR_GAP_DP * density) / step));
        float mid = getPaddingTop() + height / 2f;
        float left = getPaddingLeft();
        for (int bar = 0; bar < bars; bar++) {
            // Each bar shows the loudest frame of its slice of the message.
            int from = (int) ((long) bar * shown.length / bars);
            int to = Math.max(from + 1, (int) ((long) (bar + 1) * shown.length / bars));
            float level = 0;
            for (int i = from; i < to && i < shown.length; i++) {
                level = Math.max(level, shown[i]);
            }
            float half = height / 2f * (MIN_BAR_FRACTION + (1 - MIN_BAR_FRACTION) * level);
            float x = left + bar * step;
            canvas.drawRect(x, mid - half, x + barWidth, mid + half, paint);
        }
    }
}
