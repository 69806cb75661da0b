/*
 * Draws page indicator strips across the bottom of a horizontal RecyclerView. Each item gets one
 * gray strip, and a dark highlight marks the first visible item and slides into the next strip
 * while the list scrolls. getItemOffsets reserves a band below each item for the strips.
 * onDrawOver must run drawStrips before drawProgress, because drawStrips sets stripLength from the
 * current width and item count and drawProgress reuses that value.
 */
package ai.pop.talk.ui;

import ai.pop.talk.R;
import ai.pop.talk.utils.ResourceUtils;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

public class StripDecoration extends RecyclerView.ItemDecoration {

    /**
     * Pixels per dp, read once from system resources when the class loads. At a density of 3, for
     * example, the 16 dp bottom band becomes 48 px.
     */
    private static final float density = Resources.getSystem().getDisplayMetrics().density;

    private final float stripWidth;
    private final float stripGap;
    private final int bottomOffset;
    private final Interpolator interpolator;

    private final Paint paint;

    /**
     * Overwritten on each frame by onDrawOver and then by drawStrips, so the constructor's value
     * is only a starting point.
     */
    private float stripLength;

    public StripDecoration() {
        this.bottomOffset = (int) (16 * density);
        this.stripWidth = 2 * density;
        this.stripLength = 50 * density;
        this.stripGap = 4 * density;
        this.interpolator = new AccelerateDecelerateInterpolator();
        this.paint = new Paint();
        // Round caps extend each line past both of its ends by half the stroke width.
        this.paint.setStrokeCap(Paint.Cap.ROUND);
        this.paint.setStrokeWidth(this.stripWidth);
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setAntiAlias(true);
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDrawOver(c, parent, state);
        int itemCount = parent.getAdapter().getItemCount();
        this.stripLength = parent.getWidth();
        // Centers the strips vertically in the bottom band: with a height of 600 and a 48 px band,
        // y is 576.
        float stripY = parent.getHeight() - this.bottomOffset / 2f;
        // nothing to draw, and the strip width would divide by zero
        if (itemCount == 0) {
            return;
        }
        // first draw the normal strips.
        this.drawStrips(c, 0, stripY, itemCount, parent);
        // then draw the progress of the current position
        LinearLayoutManager layoutManager = (LinearLayoutManager) parent.getLayoutManager();
        int currentPos = layoutManager.findFirstVisibleItemPosition();
        // -1 means no item is laid out, so only the gray strips are shown.
        if (currentPos == -1) {
            return;
        }
        View currentView = layoutManager.findViewByPosition(currentPos);
        int currentPosOffset = currentView.getLeft();
        int currentViewWidth = currentView.getWidth();
        // The share of the first visible view that has scrolled off to the left. A left edge of
        // -540 with a width of 1080 gives 0.5, and a view sitting exactly in place gives 0.
        float fraction = (float) (-1 * currentPosOffset) / currentViewWidth;
        // The ease-in-out curve maps 0.5 to 0.5 but slows the highlight near both ends of a swipe.
        float interpolatedFraction = this.interpolator.getInterpolation(fraction);
        this.drawProgress(c, 0, stripY, currentPos, interpolatedFraction, itemCount);
    }


    private void drawStrips(Canvas c, float startX, float yCord, int count, RecyclerView parent) {
        this.paint.setColor(ResourceUtils.getColor(R.color.light_gray_strip));
        // The width is divided by the item count as integers before the result becomes a float;
        // for example, 1080 px and 4 items give 270.
        float normalStripWidth = parent.getWidth() / parent.getAdapter().getItemCount();
        // Each strip keeps a gap on both sides. 270 minus 2 × 12 px (4 dp at density 3) leaves a
        // 246 px line, and the strips start 270 px apart, beginning at x = 12.
        this.stripLength = normalStripWidth - stripGap * 2;
        float normalOffset = this.stripLength + (this.stripGap * 2);
        startX += this.stripGap;
        for (int i = 0; i < count; i++) {
            c.drawLine(startX, yCord, startX + this.stripLength, yCord, this.paint);
            startX += normalOffset;
        }
    }

    /**
     * Draws the highlighted strip of the given position. While scrolling, the highlight
     * is split by the fraction between this strip and the next one.
     */
    private void drawProgress(Canvas c, float startX, float stripY, int position, float fraction, int itemCount) {
        this.paint.setColor(ResourceUtils.getColor(R.color.light_black));
        float singleItemOffset = this.stripLength + (this.stripGap * 2);
        if (fraction == 0f) {
            // At rest the highlight covers exactly the strip of the given position.
            startX += this.stripGap + (singleItemOffset * position);
            c.drawLine(startX, stripY, startX + this.stripLength, stripY, this.paint);
        } else {
            startX += this.stripGap + (position * singleItemOffset);
            // The part of the current strip already handed over, for example 0.5 × 246 = 123 px.
            // The current strip is then drawn from 123 px to its end, and the next strip from its
            // start to 123 px.
            float startEnd = fraction * this.stripLength;
            c.drawLine(startX + startEnd, stripY, startX + this.stripLength, stripY, this.paint);
            // The last item has no next strip for the highlight to grow into.
            if (position < itemCount - 1) {
                float nextStartX = startX + singleItemOffset;
                c.drawLine(nextStartX, stripY, nextStartX + startEnd, stripY, this.paint);
            }
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // Adds the band below each item so the strips do not overlap the item's content.
        outRect.bottom = this.bottomOffset;
    }
}
