package ai.pop.talk.permissions;

import ai.pop.talk.app2.PreferenceKeys;
import com.appscope.prefs.AppContextHolder;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.List;

/**
 * Permission helper - allows only one pending request at a time
 */
public final class PermissionHelper {
    /*
    Permission types
     */
    public static String contactsPermission = Manifest.permission.READ_CONTACTS;
    public static String phoneStatePermission = Manifest.permission.READ_PHONE_STATE;
    /**
     * Not a platform permission: isPermissionGranted routes this value to the overlay check
     * instead of checkSelfPermission.
     */
    public static String overlayPermission = "ai.pop.talk.SYSTEM_OVERLAY_WINDOW";
    public static String recordAudioPermission = Manifest.permission.RECORD_AUDIO;
    public static String readStoragePermission = Manifest.permission.READ_EXTERNAL_STORAGE;
    public static String writeStoragePermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;


    /*
    Permission request code (for android system)
     */
    private static final int OVERLAY_PERMISSION_REQUEST_CODE = 10001;
    /**
     * Results are matched on these codes, so other requests from the same activity must not reuse
     * them.
     */
    private static final int PERMISSION_REQUEST_CODE = 10003;

    /**
     * Activity used to issue the permission requests
     */
    private final Activity activity;

    /**
     * all pending requests (assume that a single request is issued as a bulk)
     */
    private List<PermissionRequest> pendingRequests;

    /**
     * Callback to invoke after issuing the request
     */
    private PermissionCallback callback;

    public PermissionHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * The callback is cleared before it runs, so it may start a new request without tripping the
     * pending check.
     */
    private void notifyResult(boolean isGranted) {
        PermissionCallback c = callback;
        callback = null;
        c.onResult(isGranted);
    }

    /**
     * A request is pending from requestPermissions until a result with the matching code arrives.
     */
    private boolean hasPendingRequest() {
        return callback != null;
    }

    private void ensureNoPendingRequest() {
        if (hasPendingRequest()) {
            throw new IllegalStateException();
        }
    }

    public static class PermissionRequest {

        private final String permission;
        private final int minSdk;
        private final boolean optional;

        /**
         * Sets minSdk to -1 and optional to true.
         */
        public PermissionRequest(String permission) {
            this(permission, -1, true);
        }

        public PermissionRequest(String permission, int minSdk, boolean optional) {
            this.permission = permission;
            this.minSdk = minSdk;
            this.optional = optional;
        }

        public String getPermission() {
            return permission;
        }
    }

    /**
     * Invoked when the permission request was fullfilled (the user chose grant or deny)
     */
    public interface PermissionCallback {
        void onResult(boolean isGranted);
    }

    /**
     * Perform permission request
     */
    public void requestPermissions(List<PermissionRequest> permissions, PermissionCallback currentCallback) {
        //write that permissions were asked at least once
        setRequested(true);

        // The asked-once flag is already written here, so even a call rejected with
        // IllegalStateException marks permissions as asked.
        ensureNoPendingRequest();

        pendingRequests = permissions;
        callback = currentCallback;

        // The answer arrives later through handlePermissionResult, which the activity must
        // forward.
        ActivityCompat.requestPermissions(activity, toPermissionArray(permissions), PERMISSION_REQUEST_CODE);

    }

    private String[] toPermissionArray(List<PermissionRequest> permissions) {
        String[] items = new String[permissions.size()];
        for (int i = 0; i < items.length; i++) {
            items[i] = permissions.get(i).getPermission();
        }
        return items;
    }

    /**
     * Checks values in Preferences to identify whenever an app permission request was performed viewing the app
     */
    private boolean wasRequested() {
        return AppContextHolder.get(PreferenceKeys.hasAskedOnceForPermissions);
    }

    /**
     * Writing to preferences that app permission request was performed viewing the app
     */
    private void setRequested(Boolean wasRequested) {
        AppContextHolder.put(PreferenceKeys.hasAskedOnceForPermissions, wasRequested);
    }

    /**
     * Returns true if permissions were never requested before,
     * or if a rationale should be shown for at least one of the given permissions;
     * otherwise returns false
     */
    public boolean shouldAskPermissions(List<PermissionRequest> permissions) {

        // After the first ask, asks again only if a rationale is due for at least one permission;
        // after "don't ask again" this stays false.
        if (wasRequested()) {
            boolean shouldAsk = false;

            for (PermissionRequest request : permissions) {
                shouldAsk = shouldAsk || ActivityCompat.shouldShowRequestPermissionRationale(activity, request.getPermission());
            }
            return shouldAsk;
        } else {
            return true;
        }

    }

    /**
     * An empty list counts as all granted.
     */
    public boolean hasAllPermissions(List<PermissionRequest> requests) {
        boolean isGranted = true;
        for (PermissionRequest permission : requests) {
            isGranted = isGranted && isPermissionGranted(permission.getPermission());
        }
        return isGranted;
    }

    private static boolean isOverlayPermission(String permission) {
        return overlayPermission.equals(permission);
    }

    /**
     * Checks if permission has been granted (by permission request)
     */
    public boolean isPermissionGranted(String permission) {

        if (isOverlayPermission(permission)) {
            return canDrawOverlays();
        } else {
            return ContextCompat.checkSelfPermission(activity.getBaseContext(), permission) == PackageManager.PERMISSION_GRANTED;
        }
    }

    /**
     * Returns true if permission for overlaying (drawing above apps) is granted
     */
    private boolean canDrawOverlays() {

        // Calling on Android M and up
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Below Android M this always reports true.
            return Settings.canDrawOverlays(activity);
        } else {
            return true;
        }
    }

    /**
     * Call this method from the user from {@See Activity.onRequestPermissionsResult}
     */
    public void handlePermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // An empty array means the dialog was cancelled. Any other count different from the
            // pending list is a denial, e.g. 5 requested and 4 results gives false.
            if (grantResults.length > 0) {
                // grantResults.length > 0 means that a win or deny was chosen
                boolean isGranted = grantResults.length == pendingRequests.size();
                if (isGranted) {
                    for (int i = 0; i < grantResults.length; i++) {
                        ContextCompat.checkSelfPermission(activity, permissions[i]);
                        // Every entry must be PERMISSION_GRANTED; one denial fails the whole
                        // request.
                        isGranted = isGranted && (grantResults[i] == PackageManager.PERMISSION_GRANTED);
                    }
                }
                notifyResult(isGranted);
            } else {
                // grantResults.length == 0 means that the rquest was cancelled
                notifyResult(false);
            }
        }
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {

        // Returns true for the overlay code so the caller knows it was consumed; the callback is
        // notified only on Android M and up.
        if (requestCode == OVERLAY_PERMISSION_REQUEST_CODE) {

            // Calling on Android M and up
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                notifyResult(Settings.canDrawOverlays(activity));
            }

            return true;
        }

        return false;
    }

}
