package ai.pop.talk.utils;

import ai.pop.talk.sms.MmsLoader;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.PowerManager;
import android.support.annotation.DrawableRes;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.appscope.prefs.AppContextHolder;
import com.facebook.common.util.UriUtil;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;

import logging.core.Logger2;

/**
 * Small view and device-state helpers: drawable images in Fresco views, the soft keyboard,
 * screen and lock state, toasts and down-sampled bitmaps.
 */
public final class UiUtils {

    private UiUtils() {
    }

    /**
     * Shows a drawable resource (typically an animated gif) in the view and starts its animation
     * as soon as it is loaded; it keeps looping.
     */
    public static void loadGif(SimpleDraweeView view, @DrawableRes int gifRes) {
        DraweeController controller = Fresco.newDraweeControllerBuilder()
                .setUri(UriUtil.getUriForResourceId(gifRes))
                .setAutoPlayAnimations(true)
                .setOldController(view.getController())
                .build();
        view.setController(controller);
    }

    /**
     * Shows a drawable resource in the view. An animated gif is shown still, on its first frame,
     * until something starts its animation.
     */
    public static void setResourceImage(SimpleDraweeView view, @DrawableRes int drawableRes) {
        view.setImageURI(UriUtil.getUriForResourceId(drawableRes));
    }

    /**
     * Hides the soft keyboard, whichever view of the activity has it.
     */
    public static void hideKeyboardForActivity(Activity activity) {
        if (activity == null) {
            return;
        }
        View focused = activity.getCurrentFocus();
        if (focused == null) {
            focused = activity.getWindow().getDecorView();
        }
        hideKeyboard(activity, focused);
    }

    /**
     * Hides the soft keyboard shown for the view's window.
     */
    public static void hideKeyboard(Activity activity, View view) {
        if (activity == null || view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * True while the screen is on (the device is interactive).
     */
    public static boolean isScreenOn() {
        PowerManager powerManager = (PowerManager) AppContextHolder.getContext().getSystemService(Context.POWER_SERVICE);
        return powerManager != null && powerManager.isInteractive();
    }

    /**
     * True while the lock screen is showing.
     */
    public static boolean isKeyguardLocked() {
        KeyguardManager keyguardManager = (KeyguardManager) AppContextHolder.getContext().getSystemService(Context.KEYGUARD_SERVICE);
        return keyguardManager != null && keyguardManager.isKeyguardLocked();
    }

    /**
     * A short toast on the activity's UI thread; nothing when the activity is gone.
     */
    public static void showToast(final String message, final Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        activity.runOnUiThread(() -> Toast.makeText(activity, message, Toast.LENGTH_SHORT).show());
    }

    /**
     * Decodes the image file at no less than about reqWidth x reqHeight, skipping pixels in
     * powers of two. Returns null when the file cannot be decoded.
     */
    public static Bitmap decodeSampledBitmap(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            Logger2.warn("Cannot decode image %s", path);
            return null;
        }
        options.inSampleSize = MmsLoader.computeSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }
}
