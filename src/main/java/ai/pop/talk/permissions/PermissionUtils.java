/*
 * Checks one permission against the application context, so no activity is needed; any exception
 * during the check is logged and reported as not granted.
 */
package ai.pop.talk.permissions;

import ai.pop.talk.app2.AppGlobals;

import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import logging.core.Logger2;

public class PermissionUtils {

    public static final String TAG = "ai.pop.talk.permissions.b";

    public static boolean isGranted(String permission) {
        try {
            return  ContextCompat.checkSelfPermission(
                    AppGlobals.application, permission) == PackageManager.PERMISSION_GRANTED;
        } catch (Exception e) {
            Logger2.logError(TAG, "isGranted", e);
            return false;
        }
    }

}
