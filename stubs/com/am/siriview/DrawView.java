// Stand-in for the com.am.siriview "Siri wave" view library (not served by any registry): DrawView, the
// view that draws a few overlapping sine waves whose height follows the loudness the app gives it with
// setMaxAmplitude (1 = half the view's height; larger values are clipped). The waves move only while an
// UpdaterThread drives it; each frame eases the drawn height toward the last amplitude set.
package com.am.siriview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class DrawView extends View {
    private static final int WAVE_COUNT = 5;
    private static final float FREQUENCY = 1.5f;
    private static final float PHASE_STEP = 0.15f;
    private static final float EASING = 0.25f;
    /** Resting height, so a silent microphone still shows a faint line of waves. */
    private static final float MIN_AMPLITUDE = 0.02f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private volatile float maxAmplitude;
    private float amplitude = MIN_AMPLITUDE;
    private float phase;

    public DrawView(Context context) {
        this(context, null);
    }

    public DrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.rgb(0x2D, 0x9C, 0xDB));
    }

    /** The loudness to show; the waves reach it over the next frames. */
    public void setMaxAmplitude(float maxAmplitude) {
        this.maxAmplitude = Math.max(0f, maxAmplitude);
    }

    /** One animation step: moves the waves along and eases their height toward the amplitude set. */
    synchronized void nextFrame() {
        phase = (phase - PHASE_STEP) % (float) (2 * Math.PI);
        float target = Math.max(MIN_AMPLITUDE, Math.min(1f, maxAmplitude));
        amplitude += (target - amplitude) * EASING;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (width <= 0 || height <= 0) {
            return;
        }
        float shownAmplitude;
        float shownPhase;
        synchronized (this) {
            shownAmplitude = amplitude;
            shownPhase = phase;
        }
        float mid = height / 2f;
        float maxHalf = mid - 2f;
        float density = getResources().getDisplayMetrics().density;
        for (int i = 0; i < WAVE_COUNT; i++) {
            // The first wave is the strongest; the others are fainter, lower echoes.
            float progress = 1f - (float) i / WAVE_COUNT;
            float waveAmplitude = (1.5f * progress - 0.5f) * shownAmplitude;
            paint.setStrokeWidth((i == 0 ? 1.5f : 1f) * density);
            paint.setAlpha((int) (255 * Math.max(0.1f, progress)));
            path.reset();
            for (int x = 0; x <= width; x += 2) {
                float scaled = 4f * x / width - 2f; // -2 .. 2 across the view
                double attenuation = Math.pow(4 / (4 + Math.pow(scaled, 4)), 4);
                double y = mid + maxHalf * waveAmplitude * attenuation
                        * Math.sin(2 * Math.PI * FREQUENCY * x / width + shownPhase);
                if (x == 0) {
                    path.moveTo(x, (float) y);
                } else {
                    path.lineTo(x, (float) y);
                }
            }
            canvas.drawPath(path, paint);
        }
    }
}
