/*
 * Checks through ContextCompat whether the given context holds READ_PHONE_STATE or READ_CONTACTS,
 * returning true only when the result equals PERMISSION_GRANTED.
 */
package ai.pop.talk.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

public class PermissionUtils {

    public static boolean hasPhoneStatePermission(final Context context) {
        return android.support.v4.content.ContextCompat.checkSelfPermission(
                context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasContactsPermission(final Context context) {
        return android.support.v4.content.ContextCompat.checkSelfPermission(
                context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
    }
}
