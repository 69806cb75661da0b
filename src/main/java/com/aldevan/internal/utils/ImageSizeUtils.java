package com.aldevan.internal.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.aldevan.MediaUtils;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sizes of photos and videos for display, and small image helpers: the size a photo or video is
 * shown at across the screen, dp to pixels, a resized copy of an image file, rounded corners.
 */
public final class ImageSizeUtils {

    /** Longest edge of the copy resizeImage makes. */
    private static final int RESIZED_MAX_EDGE = 512;

    private ImageSizeUtils() {
    }

    /**
     * The size the photo or video is shown at across the screen's width: the screen width, and
     * the height that keeps its aspect ratio. A square of the screen width when its size cannot be
     * read.
     */
    public static Point getImageSize(Uri uri, Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int screenWidth = metrics.widthPixels;
        Point natural = naturalSize(context, uri);
        if (natural == null) {
            return new Point(screenWidth, screenWidth);
        }
        int height = Math.round(natural.y * (screenWidth / (float) natural.x));
        return new Point(screenWidth, Math.max(1, height));
    }

    /** Whether the photo or video, shown across the screen's width, is taller than the screen. */
    public static boolean isLongImage(Context context, Uri uri) {
        return getImageSize(uri, context).y > context.getResources().getDisplayMetrics().heightPixels;
    }

    /** Pixels for the given dp on this context's screen. */
    public static float dpToPx(float dp, Context context) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Centre-crops, then rounds the corners by the radius in pixels (Glide transformation for
     * RequestOptions.transform).
     */
    public static Transformation<android.graphics.Bitmap> roundedCorners(int radius) {
        return new MultiTransformation<>(new CenterCrop(), new RoundedCorners(Math.max(1, radius)));
    }

    /**
     * Writes a JPEG copy of the image, its longest edge at most 512 px, beside it
     * ("name_resized.jpg") and returns the copy's path; the original path when it cannot be read
     * or written.
     */
    public static String resizeImage(String imagePath) {
        if (imagePath == null) {
            return null;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return imagePath;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / (options.inSampleSize * 2) >= RESIZED_MAX_EDGE) {
            options.inSampleSize *= 2;
        }
        Bitmap decoded = BitmapFactory.decodeFile(imagePath, options);
        if (decoded == null) {
            return imagePath;
        }
        Bitmap scaled = decoded;
        int longest = Math.max(decoded.getWidth(), decoded.getHeight());
        if (longest > RESIZED_MAX_EDGE) {
            float scale = RESIZED_MAX_EDGE / (float) longest;
            scaled = Bitmap.createScaledBitmap(decoded, Math.max(1, Math.round(decoded.getWidth() * scale)),
                    Math.max(1, Math.round(decoded.getHeight() * scale)), true);
        }
        File source = new File(imagePath);
        String name = source.getName();
        int dot = name.lastIndexOf('.');
        File resized = new File(source.getParentFile(), (dot > 0 ? name.substring(0, dot) : name) + "_resized.jpg");
        try (OutputStream out = new FileOutputStream(resized)) {
            scaled.compress(Bitmap.CompressFormat.JPEG, 90, out);
            return resized.getAbsolutePath();
        } catch (IOException e) {
            return imagePath;
        } finally {
            if (scaled != decoded) {
                scaled.recycle();
            }
            decoded.recycle();
        }
    }

    /** Width and height as shown (rotation applied), or null when unknown. */
    private static Point naturalSize(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        Point size = MediaUtils.isVideo(uri) ? videoSize(context, uri) : imageSize(context, uri);
        return size == null || size.x <= 0 || size.y <= 0 ? null : size;
    }

    private static Point imageSize(Context context, Uri uri) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream in = open(context, uri)) {
            if (in == null) {
                return null;
            }
            BitmapFactory.decodeStream(in, null, options);
        } catch (IOException | RuntimeException e) {
            return null;
        }
        int width = options.outWidth;
        int height = options.outHeight;
        int orientation = ExifInterface.ORIENTATION_NORMAL;
        try (InputStream in = open(context, uri)) {
            if (in != null) {
                orientation = new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL);
            }
        } catch (IOException | RuntimeException e) {
            // No EXIF: as decoded.
        }
        boolean rotated = orientation == ExifInterface.ORIENTATION_ROTATE_90
                || orientation == ExifInterface.ORIENTATION_ROTATE_270
                || orientation == ExifInterface.ORIENTATION_TRANSPOSE
                || orientation == ExifInterface.ORIENTATION_TRANSVERSE;
        return rotated ? new Point(height, width) : new Point(width, height);
    }

    private static Point videoSize(Context context, Uri uri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (isFile(uri)) {
                retriever.setDataSource(uri.getPath());
            } else {
                retriever.setDataSource(context, uri);
            }
            int width = parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            int height = parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            int rotation = parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
            return rotation == 90 || rotation == 270 ? new Point(height, width) : new Point(width, height);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
                // Nothing to free.
            }
        }
    }

    private static int parse(String value) {
        try {
            return value == null ? 0 : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static boolean isFile(Uri uri) {
        return uri.getScheme() == null || ContentResolver.SCHEME_FILE.equals(uri.getScheme());
    }

    private static InputStream open(Context context, Uri uri) throws IOException {
        if (isFile(uri)) {
            return new java.io.FileInputStream(uri.getPath());
        }
        return context.getContentResolver().openInputStream(uri);
    }
}
