// Stand-in for app.com.grammer.cropper.CropImage, the app's renamed copy of ArthurHub's
// Android-Image-Cropper, which no registry here serves. There is no crop screen: start(Activity)
// opens the system image picker and startFromCamera(Activity) the camera, both for result
// CROP_IMAGE_ACTIVITY_REQUEST_CODE (203), so the result comes back to the activity under the same
// code as with the library. getActivityResult(Intent) then crops the picked image (centre crop to
// the requested aspect ratio, at most MAX_SIZE pixels a side), writes it as a JPEG into the cache
// directory and returns its file Uri.
package app.com.grammer.cropper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class CropImage {

    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;

    private static final int MAX_SIZE = 1024;

    /** The options of the last started request and the context to crop with. */
    private static ActivityBuilder pending;
    private static Context appContext;

    private CropImage() {
    }

    /** Starts building a crop request; the app passes null, so the user picks the image. */
    public static ActivityBuilder activity(Uri uri) {
        return new ActivityBuilder();
    }

    /**
     * Turns the picker's (or camera's) result into the cropped image. Returns null when there is no
     * result intent, as the library does.
     */
    public static ActivityResult getActivityResult(Intent data) {
        if (data == null) {
            return null;
        }
        ActivityBuilder options = pending != null ? pending : new ActivityBuilder();
        Uri original = data.getData();
        try {
            Bitmap source = null;
            if (data.getExtras() != null && data.getExtras().get("data") instanceof Bitmap) {
                // The camera without EXTRA_OUTPUT returns its picture as a bitmap extra.
                source = (Bitmap) data.getExtras().get("data");
            } else if (original != null && appContext != null) {
                source = decode(appContext, original);
            } else if (original != null && "file".equals(original.getScheme())) {
                source = BitmapFactory.decodeFile(original.getPath());
            }
            if (source == null) {
                throw new IOException("No image to crop in the result");
            }
            Bitmap cropped = crop(source, options.aspectRatioX, options.aspectRatioY);
            File out = outputFile();
            try (OutputStream stream = new FileOutputStream(out)) {
                cropped.compress(Bitmap.CompressFormat.JPEG, 90, stream);
            }
            return new ActivityResult(Uri.fromFile(out), null);
        } catch (Exception e) {
            return new ActivityResult(null, e);
        }
    }

    private static Bitmap decode(Context context, Uri uri) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, bounds);
        }
        int sample = 1;
        while (bounds.outWidth / (sample * 2) >= MAX_SIZE || bounds.outHeight / (sample * 2) >= MAX_SIZE) {
            sample *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in, null, options);
        }
    }

    /** Centre crop to x:y (no ratio when either is 0), scaled down to MAX_SIZE a side. */
    private static Bitmap crop(Bitmap source, int x, int y) {
        int width = source.getWidth();
        int height = source.getHeight();
        int cropWidth = width;
        int cropHeight = height;
        if (x > 0 && y > 0) {
            if ((long) width * y > (long) height * x) {
                cropWidth = (int) ((long) height * x / y);
            } else {
                cropHeight = (int) ((long) width * y / x);
            }
        }
        Bitmap cropped = Bitmap.createBitmap(source, (width - cropWidth) / 2, (height - cropHeight) / 2,
                Math.max(1, cropWidth), Math.max(1, cropHeight));
        int largest = Math.max(cropped.getWidth(), cropped.getHeight());
        if (largest > MAX_SIZE) {
            float scale = (float) MAX_SIZE / largest;
            cropped = Bitmap.createScaledBitmap(cropped, Math.max(1, Math.round(cropped.getWidth() * scale)),
                    Math.max(1, Math.round(cropped.getHeight() * scale)), true);
        }
        return cropped;
    }

    private static File outputFile() throws IOException {
        File dir = appContext != null ? appContext.getCacheDir() : new File(System.getProperty("java.io.tmpdir"));
        return File.createTempFile("cropped", ".jpg", dir);
    }

    /** Options of one crop request. */
    public static final class ActivityBuilder {
        private int aspectRatioX;
        private int aspectRatioY;

        private ActivityBuilder() {
        }

        /** Ignored: there is no crop screen to show guidelines on. */
        public ActivityBuilder setGuidelines(CropImageView.Guidelines guidelines) {
            return this;
        }

        /** Ignored: the crop is always a centred rectangle. */
        public ActivityBuilder setCropShape(CropImageView.CropShape cropShape) {
            return this;
        }

        public ActivityBuilder setAspectRatio(int aspectRatioX, int aspectRatioY) {
            if (aspectRatioX <= 0 || aspectRatioY <= 0) {
                throw new IllegalArgumentException("Cannot set aspect ratio value to a number less than or equal to 0.");
            }
            this.aspectRatioX = aspectRatioX;
            this.aspectRatioY = aspectRatioY;
            return this;
        }

        /** Picks the image from the gallery for request code 203 (the app always passes a null source). */
        public void start(Activity activity) {
            remember(activity);
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            activity.startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }

        /** Takes a picture with the camera for request code 203. */
        public void startFromCamera(Activity activity) {
            remember(activity);
            activity.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE),
                    CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }

        private void remember(Activity activity) {
            pending = this;
            appContext = activity.getApplicationContext();
        }
    }

    /** The outcome of a crop: the cropped image's file Uri, or the error. */
    public static class ActivityResult {
        private final Uri uri;
        private final Exception error;

        ActivityResult(Uri uri, Exception error) {
            this.uri = uri;
            this.error = error;
        }

        public Uri getUri() {
            return uri;
        }

        public Exception getError() {
            return error;
        }
    }
}
