/*
 * Copies or downscales a picture into mediaFile. compressImage first reads only the image bounds,
 * and pictures within 1080x1200 are copied byte for byte. Larger ones get a target size that keeps
 * their aspect ratio, are decoded subsampled via calculateInSampleSize, drawn scaled onto a bitmap
 * of that size, rotated by EXIF orientation and written as JPEG at quality 100. Both paths return
 * mediaFile's absolute path, and both throw IllegalStateException when writing the destination
 * fails.
 */
package ai.pop.talk.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;

import timber.log.Timber;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageCompressor {
    public static String compressImage(File pictureFile, File mediaFile) {

        String filePath = pictureFile.getAbsolutePath();
        String fileDestPath = mediaFile.getAbsolutePath();
        Bitmap scaledBitmap = null;
        float maxHeight = 1200.0f;
        float maxWidth = 1080.0f;

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Bounds-only decode: bmp stays null, and only outWidth and outHeight are filled in.
        options.inJustDecodeBounds = true;
        Bitmap bmp = BitmapFactory.decodeFile(filePath, options);

        int actualHeight = options.outHeight;
        int actualWidth = options.outWidth;
        Timber.v("actualHeight %s, actualWidth %s ",actualHeight,actualWidth);
        // Example of the fit: 3000 wide by 4000 high has ratio 0.75, so height becomes 1200 and
        // width (1200/4000)*3000 = 900. 4000 by 3000 has ratio 1.33, so width becomes 1080 and
        // height (1080/4000)*3000 = 810. A ratio of exactly 0.9 takes the full 1080x1200.
        if (actualHeight > maxHeight || actualWidth > maxWidth) {
            float imgRatio = (float) actualWidth / actualHeight;

            if (imgRatio < 0.9f) {
                // width and height values are set maintaining the aspect ratio of the image
                actualWidth = (int) ((maxHeight / actualHeight) * (float) actualWidth);
                actualHeight = (int) maxHeight;

            } else if (imgRatio > 0.9f) {

                actualHeight = (int) ((maxWidth / actualWidth) * (float) actualHeight);
                actualWidth = (int) maxWidth;

            } else {
                actualHeight = (int) maxHeight;
                actualWidth = (int) maxWidth;
            }
        }else {
            Timber.v("Don't need to compress this image");
            try {
                org.apache.commons.io.FileUtils.copyFile(pictureFile,mediaFile);
            } catch (IOException e) {
                Timber.w(e);
                throw new IllegalStateException("Failed to copy image to " + fileDestPath, e);
            }
            return fileDestPath;
        }
            // Computed from the original bounds still held in options, before the real decode
            // below overwrites them.
            options.inSampleSize = calculateInSampleSize(options, actualWidth, actualHeight);
            // inJustDecodeBounds set to false to load the actual bitmap
            options.inJustDecodeBounds = false;

            // this options allow android to claim the bitmap memory if it runs low on memory
            options.inPurgeable = true;
            options.inInputShareable = true;
            // 16 KB scratch buffer the decoder uses during the full decode.
            options.inTempStorage = new byte[16 * 1024];
            try {
                //load the bitmap from its path
                bmp = BitmapFactory.decodeFile(filePath, options);
            } catch (OutOfMemoryError exception) {
                Timber.w(new RuntimeException(exception));
            }

            try {
                scaledBitmap = Bitmap.createBitmap(actualWidth, actualHeight, Bitmap.Config.ARGB_8888);
            } catch (OutOfMemoryError exception) {
                Timber.w(new RuntimeException(exception));
            }

            // ratioX & ratioY vars are a correction to avoid images overdraw the canvas
            float ratioX = actualWidth / (float) options.outWidth;
            // After the sampled decode, outWidth and outHeight hold the decoded size, so these
            // ratios stretch the decoded bitmap onto the target. For example, 4000x3000 decoded at
            // sample 4 is 1000x750, and both ratios become 1.08 to reach 1080x810.
            float ratioY = actualHeight / (float) options.outHeight;

            float middleX = actualWidth / 2.0f;
            float middleY = actualHeight / 2.0f;

            Matrix scaleMatrix = new Matrix();
            scaleMatrix.setScale(ratioX, ratioY, middleX, middleY);

            Canvas canvas = new Canvas(scaledBitmap);
            canvas.setMatrix(scaleMatrix);
            // The bitmap is drawn centred, and the matrix scales about that same centre, so it
            // fills the target exactly.
            canvas.drawBitmap(bmp, middleX - bmp.getWidth() / 2, middleY - bmp.getHeight() / 2, new Paint(Paint.FILTER_BITMAP_FLAG));
            try {
                //check the rotation of the image and display it properly
                ExifInterface exif = new ExifInterface(filePath);

                // EXIF values 6, 3 and 8 map to rotations of 90, 180 and 270 degrees; any other
                // value leaves the image unrotated.
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
                Timber.d("Exif: " + orientation);

                Matrix matrix = new Matrix();
                if (orientation == 6) {
                    matrix.postRotate(90);
                    Timber.d("Exif: " + orientation);
                } else if (orientation == 3) {
                    matrix.postRotate(180);
                    Timber.d("Exif: " + orientation);
                } else if (orientation == 8) {
                    matrix.postRotate(270);
                    Timber.d("Exif: " + orientation);
                }
                // A 90 or 270 degree rotation swaps the sides, so a 1080x810 target is written as
                // 810x1080.
                scaledBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix, true);
            } catch (IOException e) {

                Timber.w(new RuntimeException(e));
            }

            try (FileOutputStream out = new FileOutputStream(mediaFile)) {
                //write the compressed bitmap at the destination specified by filename.
                scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            } catch (Exception e) {
                Timber.i(e, "Failed to compress file ");
                throw new IllegalStateException("Failed to compress image to " + fileDestPath, e);
            }
        Timber.i("File compressed to " + mediaFile.getAbsolutePath());
        return fileDestPath;
    }


    /**
     * Starts from the smaller of the rounded height and width ratios, then raises the factor until
     * the decoded pixel count is at most twice reqWidth*reqHeight. For example, 4000x3000 to
     * 1080x810 rounds both 3.70 ratios to 4, and 12,000,000/16 = 750,000 is under the 1,749,600
     * limit, so 4 is returned. Images already within the requested size start at 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int heightRatio = Math.round((float) height / (float)reqHeight);
            final int widthRatio = Math.round((float) width / (float)reqWidth);
            // Choose the smallest ratio as inSampleSize value, this will guarantee
            // a final image with both dimensions larger than or equal to the
            // requested height and width.
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }
        final float totalPixels = width * height;
        final float pixelsLimit = reqWidth * reqHeight * 2;
        while (totalPixels / (inSampleSize * inSampleSize) > pixelsLimit) {
            inSampleSize++;
        }
        return inSampleSize;
    }
}
