/*
 * Static helpers that resolve strings, colors, drawables, dimensions, and display metrics through
 * the Resources of the context held by AppContextHolder, so that context must be set before any
 * call.
 */
package ai.pop.talk.utils;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import com.appscope.prefs.AppContextHolder;

public class ResourceUtils {

    public static String getFormattedString(int id, Object... args) {
        return AppContextHolder.getContext().getResources().getString(id, args);
    }

    public static String[] getStringArray(int id) {
        return AppContextHolder.getContext().getResources().getStringArray(id);
    }

    public static int getColor(int id) {
        return AppContextHolder.getContext().getResources().getColor(id);
    }

    public static Drawable getDrawable(int id) throws Resources.NotFoundException {
        return AppContextHolder.getContext().getResources().getDrawable(id);
    }

    public static float getDimension(int id) {
        return AppContextHolder.getContext().getResources().getDimension(id);
    }

    public static DisplayMetrics getDisplayMetrics() {
        return AppContextHolder.getContext().getResources().getDisplayMetrics();
    }

    public static int dpToPx(int dp) {
        // Adding 0.5 before truncation rounds to the nearest pixel. For example, density 1.5 and 3
        // dp give 4.5 + 0.5, which is 5 px.
        return (int) (dp * getDisplayMetrics().density + 0.5f);
    }

    public static float dpToPxFloat(float dp) {
        // Scales by densityDpi over 160 without rounding. For example, 240 dpi and 3 dp give 4.5
        // px.
        return dp * ((float) AppContextHolder.getContext().getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    public static int getResourceId(String name, String defType) {
        // Looks the name up in the app's own package. Resources.getIdentifier returns 0 when
        // nothing matches.
        return AppContextHolder.getContext().getResources().getIdentifier(name, defType, AppContextHolder.getContext().getPackageName());
    }
}
