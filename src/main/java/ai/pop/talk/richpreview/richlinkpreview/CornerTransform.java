/*
 * Draws a source bitmap, unscaled, into a pooled ARGB bitmap of the same size, clipped to a
 * rounded rectangle inset by margin. Only the corners chosen by side are rounded, by radius, and
 * everything outside the rectangle stays transparent. equals, hashCode and the disk cache key are
 * all built from radius, margin and side, so transforms with the same three values are treated as
 * the same.
 */
package ai.pop.talk.richpreview.richlinkpreview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;

import java.nio.charset.Charset;
import java.security.MessageDigest;

/**
 * Rounds the corners of one side of a bitmap (or all four) by a radius in pixels, inside a
 * margin; the rest is transparent.
 */
public class CornerTransform extends BitmapTransform {

    private static final String ID = "ai.pop.talk.richpreview.richlinkpreview.CornerTransform";

    /** Which corners are rounded. */
    public enum Side {
        ALL, LEFT, RIGHT, TOP, BOTTOM
    }

    private final int radius;
    private final int margin;
    private final Side side;

    public CornerTransform(int radius, int margin, Side side) {
        this.radius = radius;
        this.margin = margin;
        this.side = side;
    }

    @Override
    protected Bitmap transformBitmap(Context context, BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        int width = toTransform.getWidth();
        int height = toTransform.getHeight();
        // The result takes the source size; outWidth and outHeight are not used.
        Bitmap result = pool.get(width, height, Bitmap.Config.ARGB_8888);
        result.setHasAlpha(true);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The shader paints source pixels at their own coordinates, so the path only selects which
        // pixels show and nothing is scaled or shifted.
        paint.setShader(new BitmapShader(toTransform, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        float r = radius;
        float[] radii;
        // The radii array holds x,y pairs for the top-left, top-right, bottom-right and
        // bottom-left corners in that order; LEFT, for example, rounds only the first and last
        // pairs.
        switch (side) {
            case LEFT:
                radii = new float[]{r, r, 0, 0, 0, 0, r, r};
                break;
            case RIGHT:
                radii = new float[]{0, 0, r, r, r, r, 0, 0};
                break;
            case TOP:
                radii = new float[]{r, r, r, r, 0, 0, 0, 0};
                break;
            case BOTTOM:
                radii = new float[]{0, 0, 0, 0, r, r, r, r};
                break;
            case ALL:
            default:
                radii = new float[]{r, r, r, r, r, r, r, r};
                break;
        }
        Path path = new Path();
        // Example: for a 100x60 bitmap with margin 4, the rectangle runs from (4,4) to (96,56),
        // and the 4-pixel border outside it stays transparent.
        path.addRoundRect(new RectF(margin, margin, width - margin, height - margin), radii, Path.Direction.CW);
        new Canvas(result).drawPath(path, paint);
        return result;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        // Radius 8, margin 0 and side ALL give the key text ID followed by "8,0,ALL", so each
        // combination gets its own cache entry.
        messageDigest.update((ID + radius + "," + margin + "," + side).getBytes(Charset.forName("UTF-8")));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CornerTransform && ((CornerTransform) o).radius == radius
                && ((CornerTransform) o).margin == margin && ((CornerTransform) o).side == side;
    }

    @Override
    public int hashCode() {
        // Equal transforms always get equal hashes; different ones can also share a hash, for
        // example radius 0 with margin 100 and radius 1 with margin 0.
        return ID.hashCode() + radius * 1000 + margin * 10 + side.ordinal();
    }
}
