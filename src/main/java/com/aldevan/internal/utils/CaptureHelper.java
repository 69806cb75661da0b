package com.aldevan.internal.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import com.aldevan.internal.entity.CaptureStrategy;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Takes a photo with the device's camera app: makes the file the camera writes to (where the
 * {@link CaptureStrategy} says), shares it through the strategy's FileProvider and starts the
 * camera for a result. After the result, getUri and getPath name the photo.
 */
public class CaptureHelper {

    private final WeakReference<Activity> activityRef;
    private CaptureStrategy strategy;
    private Uri currentUri;
    private String currentPath;

    public CaptureHelper(Activity activity) {
        activityRef = new WeakReference<>(activity);
    }

    public void setStrategy(CaptureStrategy strategy) {
        this.strategy = strategy;
    }

    /**
     * Starts the camera app for a result with the given request code. Nothing happens when there
     * is no camera app or the file cannot be made.
     */
    public void capture(Context context, int requestCode) {
        Activity activity = activityRef.get();
        if (activity == null || strategy == null) {
            return;
        }
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (captureIntent.resolveActivity(context.getPackageManager()) == null) {
            return;
        }
        File photoFile;
        try {
            photoFile = createImageFile(context);
        } catch (IOException e) {
            return;
        }
        if (photoFile == null) {
            return;
        }
        currentPath = photoFile.getAbsolutePath();
        currentUri = FileProvider.getUriForFile(activity, strategy.authority, photoFile);
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, currentUri);
        captureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Older systems do not pass the intent's grants on to the camera app.
            List<ResolveInfo> cameras = context.getPackageManager()
                    .queryIntentActivities(captureIntent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo camera : cameras) {
                context.grantUriPermission(camera.activityInfo.packageName, currentUri,
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        }
        activity.startActivityForResult(captureIntent, requestCode);
    }

    /** A new, empty JPEG file named after the time, or null when external storage is not mounted. */
    private File createImageFile(Context context) throws IOException {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return null;
        }
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        String imageFileName = "JPEG_" + timeStamp + ".jpg";
        File storageDir = strategy.isPublic
                ? Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                : context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (storageDir == null || (!storageDir.isDirectory() && !storageDir.mkdirs())) {
            return null;
        }
        File file = new File(storageDir, imageFileName);
        if (!file.exists() && !file.createNewFile()) {
            return null;
        }
        return file;
    }

    /** The content Uri the camera wrote to. */
    public Uri getUri() {
        return currentUri;
    }

    /** The path of the file the camera wrote to. */
    public String getPath() {
        return currentPath;
    }
}
