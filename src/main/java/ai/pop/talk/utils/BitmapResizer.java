package ai.pop.talk.utils;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;

import logging.core.Logger2;

public class BitmapResizer {

    /**
     * Decodes the image at uri with inSampleSize set to divider, so a divider of 2 gives about
     * half the width and height. A uri that cannot be opened is logged and gives null.
     */
    private static Bitmap decodeSampled(Context context, Uri uri, int divider) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = divider;
        AssetFileDescriptor fileDescriptor = null;
        try {
            fileDescriptor = context.getContentResolver().openAssetFileDescriptor(uri, "r");
        } catch (FileNotFoundException e) {
            Logger2.error(e, "# decodeBitmap");
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor.getFileDescriptor(), null, options);
        try {
            fileDescriptor.close();
        } catch (IOException e) {
            Logger2.error(e, "# decodeBitmap");
        }
        Logger2.info(options.inSampleSize + " sample method bitmap ... " + bitmap.getWidth() + " " + bitmap.getHeight());
        return bitmap;
    }

    public static Bitmap decodeResized(Context context, Uri uri) {
        Bitmap bitmap;
        // Sample sizes are tried from coarsest to finest. A size of 1 decodes at full resolution.
        int[] bitmapFactors = {5, 3, 2, 1};

        // Lowers the sample size until the bitmap is at least 400 pixels wide
        int i = 0;
        // This runs at most four times. An image still narrower than 400 pixels at size 1 is
        // returned at full size.
        do {
            bitmap = decodeSampled(context, uri, bitmapFactors[i]);
            if (bitmap == null) {
                return null;
            }
            Logger2.info("resizer: new bitmap width = " + bitmap.getWidth());
            i++;
        } while (bitmap.getWidth() < 400 && i < bitmapFactors.length);

        return bitmap;
    }
}
