/*
 * Base for Glide bitmap transformations. transform rejects invalid sizes and turns
 * Target.SIZE_ORIGINAL (Integer.MIN_VALUE) into the source bitmap's own width or height. It then
 * passes the Glide bitmap pool and the application context to the subclass. A different bitmap
 * coming back is wrapped in a pool-backed BitmapResource, while the same bitmap reuses the
 * incoming resource.
 */
package ai.pop.talk.richpreview.richlinkpreview;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.Transformation;

/**
 * Base bitmap transformation that resolves the target size and the bitmap pool
 * before delegating to {@link #transformBitmap}.
 */

public abstract class BitmapTransform implements Transformation<Bitmap> {
    @Override
    public final Resource<Bitmap> transform(
            Context context,
            Resource<Bitmap> resource,
            int outWidth,
            int outHeight
    ) {
        if (!com.bumptech.glide.util.Util.isValidDimensions(outWidth, outHeight)) {
            throw new IllegalArgumentException(
                    "Cannot apply transformation on width: " +
                    outWidth + " or height: " +
                    outHeight + " less than or equal to zero and not Target.SIZE_ORIGINAL"
            );
        }
        com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool bitmapPool = com.bumptech.glide.Glide.get(context).getBitmapPool();
        Bitmap toTransform = resource.get();
        // Example: a 640x480 source requested at SIZE_ORIGINAL by 200 gives a target of 640 by
        // 200.
        int targetWidth = outWidth == Integer.MIN_VALUE ? toTransform.getWidth() : outWidth;
        int targetHeight = outHeight == Integer.MIN_VALUE ? toTransform.getHeight() : outHeight;
        Bitmap transformed = transformBitmap(
                context.getApplicationContext(),
                bitmapPool,
                toTransform,
                targetWidth,
                targetHeight

        );
        final Resource<Bitmap> result;
        if (!toTransform.equals(transformed)) {
            result = com.bumptech.glide.load.resource.bitmap.BitmapResource.obtain(transformed, bitmapPool);
        } else {
            result = resource;
        }
        return result;
    }

    /**
     * Receives concrete target sizes, never SIZE_ORIGINAL. It may take a bitmap from the pool or
     * return toTransform unchanged.
     */
    protected abstract Bitmap transformBitmap(
            Context context,
            com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool pool,
            Bitmap toTransform,
            int outWidth,
            int outHeight
    );

}
