/*
 * Draws a fixed-size circle whose look depends on the mode chosen by setCountable. A countable box
 * is driven only by setCheckedNum and shows the number; the other kind is driven only by
 * setChecked and shows a check mark. Calling the wrong setter throws, so setCountable must come
 * first. Each setter stores its value and invalidates, and onDraw uses the mode to decide which
 * stored value counts.
 */
package com.aldevan.internal.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * The round check box of a grid cell: empty when not picked, filled with the pick's number when
 * countable (1, 2, ...), or filled with a check mark otherwise. A disabled box is drawn faded.
 */
public class CheckView extends View {

    /** The number that stands for "not picked". */
    public static final int UNCHECKED = Integer.MIN_VALUE;

    private static final int SIZE_DP = 24;
    private static final int FILL_COLOR = 0xFF1E8AE8;

    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint checkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path checkPath = new Path();
    private final float density;

    private boolean countable;
    private boolean checked;
    private int checkedNum = UNCHECKED;

    public CheckView(Context context) {
        this(context, null);
    }

    public CheckView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(2 * density);
        strokePaint.setColor(0xFFFFFFFF);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(FILL_COLOR);
        textPaint.setColor(0xFFFFFFFF);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(12 * density);
        textPaint.setFakeBoldText(true);
        checkPaint.setStyle(Paint.Style.STROKE);
        checkPaint.setStrokeWidth(2 * density);
        checkPaint.setColor(0xFFFFFFFF);
    }

    public void setCountable(boolean countable) {
        // Does not redraw; the next setter call invalidates.
        this.countable = countable;
    }

    /** Only for a box that is not countable. */
    public void setChecked(boolean checked) {
        if (countable) {
            throw new IllegalStateException("CheckView is countable, call setCheckedNum() instead.");
        }
        this.checked = checked;
        invalidate();
    }

    /** Only for a countable box: the pick's number from 1, or {@link #UNCHECKED}. */
    public void setCheckedNum(int checkedNum) {
        if (!countable) {
            throw new IllegalStateException("CheckView is not countable, call setChecked() instead.");
        }
        // Accepts UNCHECKED or a number from 1 up; 0 and any other negative number throw.
        if (checkedNum != UNCHECKED && checkedNum <= 0) {
            throw new IllegalArgumentException("checked num can't be negative.");
        }
        this.checkedNum = checkedNum;
        invalidate();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Fades the whole view, circle and content alike, not only the fill.
        setAlpha(enabled ? 1f : 0.5f);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = Math.round(SIZE_DP * density);
        // 24 dp is the wanted size, e.g. 48 px at density 2; resolveSize lets an exact or smaller
        // limit from the parent win.
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The stroke is centred on the circle's edge, so taking a whole stroke width off the
        // half-size keeps it inside the view: a 48 px view with a 4 px stroke gets radius 20.
        float radius = Math.min(cx, cy) - strokePaint.getStrokeWidth();
        boolean filled = countable ? checkedNum != UNCHECKED : checked;
        if (filled) {
            canvas.drawCircle(cx, cy, radius, fillPaint);
        }
        canvas.drawCircle(cx, cy, radius, strokePaint);
        if (!filled) {
            return;
        }
        if (countable) {
            String text = String.valueOf(checkedNum);
            // ascent is negative and descent positive, so subtracting their mean from cy puts the
            // middle of the text's height on the centre.
            float baseline = cy - (textPaint.descent() + textPaint.ascent()) / 2f;
            canvas.drawText(text, cx, baseline, textPaint);
        } else {
            checkPath.reset();
            // Points are fractions of the radius, so the mark scales with the box.
            checkPath.moveTo(cx - radius * 0.45f, cy);
            checkPath.lineTo(cx - radius * 0.1f, cy + radius * 0.35f);
            checkPath.lineTo(cx + radius * 0.5f, cy - radius * 0.3f);
            canvas.drawPath(checkPath, checkPaint);
        }
    }
}
